/*
 * Only a few of Jira's ProjectManager lookups are declared.
 */
package com.atlassian.jira.project;

import java.util.Collection;
import java.util.List;

/* Stand-in for Jira's ProjectManager (stubs/). */
public interface ProjectManager {
    Project getProjectObjByKey(String projectKey);

    Project getProjectByCurrentKey(String projectKey);

    Project getProjectObj(Long id);

    List<Project> getProjectObjects();

    List<Project> convertToProjectObjects(Collection<Long> projectIds);

    long getProjectCount();
}
