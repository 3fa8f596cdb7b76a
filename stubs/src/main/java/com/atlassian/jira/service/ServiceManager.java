package com.atlassian.jira.service;

import java.util.Collection;

/* Stand-in for Jira's ServiceManager (stubs/). */
public interface ServiceManager {
    Collection<JiraServiceContainer> getServices();
}
