/*
 * Links an issue to the call an operator is on at that moment, and creates the stored call record
 * the first time that call is seen.
 */
package com.norvonex.jira.starline.callcenter.last;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.norvonex.jira.starline.callcenter.exceptions.LastCallException;
import com.norvonex.jira.starline.callcenter.exceptions.LinkIssueWithCallException;
import com.norvonex.jira.starline.callcenter.exceptions.SaveCallException;
import com.norvonex.jira.starline.callcenter.last.ao.LastCallsStorage;
import com.norvonex.jira.starline.callcenter.operators.OperatorService;
import com.norvonex.jira.starline.callcenter.operators.OperatorStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastCallsService {
    public static final Logger log = LoggerFactory.getLogger(LastCallsService.class);

    private OperatorService operatorService;
    private LastCallsStorage lastCallsStorage;

    public LastCallsService(OperatorService operatorService, LastCallsStorage lastCallsStorage) {
        this.operatorService = operatorService;
        this.lastCallsStorage = lastCallsStorage;
    }

    /**
     * Acts only when the operator's status is busy; otherwise it returns without touching storage.
     * The call id from the status is the key. If no record with that id exists, one is saved from
     * the status first, and then the issue is linked, so the link step has a record to attach to.
     * A second call for the same issue and call adds nothing, because storage skips keys that are
     * already linked.
     */
    public void linkIssueWithCall(Issue issue, User user) throws LastCallException, SaveCallException, LinkIssueWithCallException {
        String operatorName = user.getName();
        OperatorStatus status = operatorService.getOperatorStatus(operatorName);
        if(status.isBusy()) {
            String id = status.getCallId();
            if(!lastCallsStorage.isCall(id)) {
                lastCallsStorage.saveCall(operatorName, status);
            }
            lastCallsStorage.linkIssueWithCall(id, issue.getKey());
            log.debug("Link issue " + issue.getKey() + " with operator " + operatorName);
        }
    }
}
