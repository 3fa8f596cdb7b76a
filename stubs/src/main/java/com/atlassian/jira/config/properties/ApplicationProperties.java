package com.atlassian.jira.config.properties;

/* Stand-in for Jira's ApplicationProperties (stubs/). */
public interface ApplicationProperties {
    String getString(String key);

    String getDefaultBackedString(String key);
}
