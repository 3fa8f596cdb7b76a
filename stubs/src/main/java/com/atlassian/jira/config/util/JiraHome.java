package com.atlassian.jira.config.util;

/* Stand-in for Jira's JiraHome (stubs/). */
public interface JiraHome {
    String getHomePath();
}
