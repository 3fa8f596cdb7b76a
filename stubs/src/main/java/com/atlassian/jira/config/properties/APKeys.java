package com.atlassian.jira.config.properties;

/* Stand-in for Jira's APKeys (stubs/): the property keys the plug-ins read. */
public interface APKeys {
    String JIRA_BASEURL = "jira.baseurl";
}
