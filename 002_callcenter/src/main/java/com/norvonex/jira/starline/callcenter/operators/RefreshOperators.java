package com.norvonex.jira.starline.callcenter.operators;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.norvonex.jira.starline.callcenter.helpers.OperatorsHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshOperators implements PluginJob {
    public static final Logger log = LoggerFactory.getLogger(RefreshOperators.class);

    private Set<String> currentOperators;
    private Set<String> newOperators;

    private OperatorService operatorService;

    public void execute(Map<String, Object> jobDataMap) {
        operatorService = (OperatorService)jobDataMap.get(OperatorService.OPERATOR_SERVICE_KEY);
        OperatorsHelper operatorsHelper = (OperatorsHelper)jobDataMap.get(OperatorService.OPERATORS_HELPER_KEY);
        newOperators = operatorsHelper.getOperatorsSips();

        currentOperators = operatorService.getCurrentOperators();
        if (!newOperators.equals(currentOperators)) {
            log.debug("Operators List Not Actual");
            updateOperators();
        } else {
            log.debug("Operators List Actual");
        }
    }

    private void updateOperators() {
        Map<String, OperatorStatus> actualOperators = new HashMap<String, OperatorStatus>(newOperators.size());
        // Keep the cached status of operators that are still present
        for (String sip : currentOperators){
            if (newOperators.contains(sip)) {
                actualOperators.put(sip, operatorService.getSipStatus(sip));
            }
        }
        // Newly added operators start as free
        for (String sip : newOperators){
            if (!currentOperators.contains(sip)) {
                actualOperators.put(sip, new OperatorStatus(Status.FREE));
            }
        }
        operatorService.refreshOperators(actualOperators);
        log.debug("Updated of operators");
    }
}
