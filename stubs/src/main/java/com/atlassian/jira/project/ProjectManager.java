package com.atlassian.jira.project;

/* Stand-in for Jira's ProjectManager (stubs/). */
public interface ProjectManager {
    Project getProjectObjByKey(String projectKey);
}
