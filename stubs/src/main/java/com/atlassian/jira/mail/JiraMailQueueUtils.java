package com.atlassian.jira.mail;

import java.util.HashMap;
import java.util.Map;

/* Stand-in for Jira's JiraMailQueueUtils (stubs/): the velocity parameters of a mail body. */
public final class JiraMailQueueUtils {
    private JiraMailQueueUtils() {
    }

    public static Map<String, Object> getContextParamsBody(Map<String, Object> templateParams) {
        return templateParams == null ? new HashMap<>() : new HashMap<>(templateParams);
    }
}
