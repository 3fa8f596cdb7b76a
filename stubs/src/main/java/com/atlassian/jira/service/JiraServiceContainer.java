package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfigurationException;

/* Stand-in for Jira's JiraServiceContainer (stubs/): a configured Jira service (e.g. a mail handler). */
public interface JiraServiceContainer {
    String getServiceClass();

    boolean isUsable();

    String getProperty(String propertyKey) throws ObjectConfigurationException;
}
