package com.norvonex.jira.starline.callcenter.operators;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.norvonex.jira.starline.callcenter.helpers.OperatorsHelper;
import com.norvonex.jira.starline.callcenter.helpers.SettingsHelper;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class OperatorService implements LifecycleAware, DisposableBean {
    public static final Logger log = LoggerFactory.getLogger(OperatorService.class);

    public static final String OPERATORS_HELPER_KEY = OperatorsHelper.class.getSimpleName();
    public static final String OPERATOR_SERVICE_KEY = OperatorService.class.getSimpleName();
    private static final String UPDATE_STATUS_LOG = "Sip %s: %s";
    private static final String REFRESH_OPERATORS_JOB_KEY = OperatorService.class.getSimpleName() + ":job";

    private Map<String, OperatorStatus> operators = new HashMap<String, OperatorStatus>();
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    private PluginScheduler pluginScheduler;
    private OperatorsHelper operatorsHelper;
    private OperatingSettings settings;

    public OperatorService(PluginScheduler pluginScheduler, OperatorsHelper operatorsHelper, SettingsHelper settingsHelper) {
        this.pluginScheduler = pluginScheduler;
        this.operatorsHelper = operatorsHelper;
        this.settings = settingsHelper.getOperatingSettings();
        for (String sip : operatorsHelper.getOperatorsSips()) {
            operators.put(sip, new OperatorStatus(Status.FREE));
            log.debug("Sip " + sip + ": Add");
        }
    }


    public void updateStatusSip(String sip, OperatorStatus operatorStatus) {
        readWriteLock.writeLock().lock();
        try {
            operators.put(sip, operatorStatus);
            log.debug(String.format(UPDATE_STATUS_LOG, sip, operatorStatus.getStatus()));
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    public OperatorStatus getSipStatus(String sip) {
        readWriteLock.readLock().lock();
        try {
            return operators.get(sip);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public String getSip(String operatorName) {
        return operatorsHelper.getSip(operatorName);
    }

    public String getSip(ApplicationUser user) {
        return operatorsHelper.getSip(user);
    }

    public OperatorStatus getOperatorStatus(String operatorName) {
        return getSipStatus(getSip(operatorName));
    }

    public boolean isContainedSip(String sip) {
        readWriteLock.readLock().lock();
        try {
            return operators.containsKey(sip);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public boolean isClientRinging(String clientNumber) {
        readWriteLock.readLock().lock();
        try {
            for (OperatorStatus status : operators.values()) {
                if (status.getStatus() == Status.BUSY && clientNumber.equals(status.getClientNumber())) {
                    return true;
                }
            }
            return false;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public void destroy() throws Exception {
        pluginScheduler.unscheduleJob(REFRESH_OPERATORS_JOB_KEY);
        log.debug(REFRESH_OPERATORS_JOB_KEY +" Stopped");
    }

    public Set<String> getCurrentOperators() {
        readWriteLock.readLock().lock();
        try {
            return new HashSet<String>(operators.keySet());
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public void refreshOperators(Map<String, OperatorStatus> operators) {
        readWriteLock.writeLock().lock();
        try {
            this.operators = operators;
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void onStart() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(OPERATORS_HELPER_KEY, operatorsHelper);
        params.put(OPERATOR_SERVICE_KEY, this);
        pluginScheduler.scheduleJob(REFRESH_OPERATORS_JOB_KEY,
                                    RefreshOperators.class,
                                    params,
                                    new Date(),
                                    settings.getOperatorsRefreshTimeout());
        log.debug(REFRESH_OPERATORS_JOB_KEY +" started");
    }
}
