/*
 * Adds analytics entries to a velocity parameter map: analyticsEnabled always receives the
 * isActiveGA answer, and serverHash is added only when that answer is true.
 */
package com.norvonex.jira.attachcategory.workflow;

import com.norvonex.jira.attachcategory.analytics.AnalyticsService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Puts the analytics data into the velocity params of the workflow configuration pages.
 */
@Component
public class WorkflowAnalyticsHelper {

    private AnalyticsService analyticsService;

    @Autowired
    public WorkflowAnalyticsHelper(AnalyticsService analyticsService) {
        this.analyticsService = analyticsService;
    }

    /**
     * The caller's map is changed in place. When analytics is off, no serverHash is put, so a
     * serverHash value already in the map is left as it was.
     */
    public void addAnalyticsParams(Map<String, Object> velocityParams) {
        boolean analyticsEnabled = analyticsService.isActiveGA();
        velocityParams.put("analyticsEnabled", analyticsEnabled);
        if (analyticsEnabled) {
            velocityParams.put("serverHash", analyticsService.getServerHash());
        }
    }
}
