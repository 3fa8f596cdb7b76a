package com.atlassian.jira.issue.customfields.manager;

/* Stand-in for Jira's GenericConfigManager (stubs/): handed to custom field types, not called by them. */
public interface GenericConfigManager {
}
