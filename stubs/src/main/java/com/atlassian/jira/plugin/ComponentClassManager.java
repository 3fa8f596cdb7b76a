package com.atlassian.jira.plugin;

/* Stand-in for Jira's ComponentClassManager (stubs/): loads a class from Jira or from any enabled plug-in. */
public interface ComponentClassManager {
    <T> Class<T> loadClass(String className) throws ClassNotFoundException;
}
