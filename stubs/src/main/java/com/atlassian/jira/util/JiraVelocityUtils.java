package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.HashMap;
import java.util.Map;

/* Stand-in for Jira's JiraVelocityUtils (stubs/): the default velocity parameters of a page. */
public final class JiraVelocityUtils {
    private JiraVelocityUtils() {
    }

    /**
     * This stub sets only two entries, while Jira's version fills many more default parameters.
     */
    public static Map<String, Object> createVelocityParams(JiraAuthenticationContext authenticationContext) {
        Map<String, Object> params = new HashMap<>();
        params.put("authcontext", authenticationContext);
        params.put("baseurl", ComponentAccessor.getComponent(ApplicationProperties.class).getString(APKeys.JIRA_BASEURL));
        return params;
    }
}
