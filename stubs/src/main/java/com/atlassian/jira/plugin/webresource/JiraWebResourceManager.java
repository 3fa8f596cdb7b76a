package com.atlassian.jira.plugin.webresource;

/* Stand-in for Jira's JiraWebResourceManager (stubs/): web resources the page being drawn needs. */
public interface JiraWebResourceManager {
    void requireResource(String moduleCompleteKey);
}
