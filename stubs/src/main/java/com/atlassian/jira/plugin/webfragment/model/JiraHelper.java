package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

/* Stand-in for Jira's JiraHelper (stubs/): the context of the page a web fragment is drawn on. */
public class JiraHelper {
    private final Map<String, Object> contextParams;

    public JiraHelper(Map<String, Object> contextParams) {
        this.contextParams = contextParams;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
