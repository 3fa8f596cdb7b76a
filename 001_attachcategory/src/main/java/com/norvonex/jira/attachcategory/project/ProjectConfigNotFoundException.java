/*
 * Unchecked exception raised when a project id has no stored attachment category config.
 */
package com.norvonex.jira.attachcategory.project;

public class ProjectConfigNotFoundException extends RuntimeException {
    public ProjectConfigNotFoundException(long projectId) {
        super("A project config for the projectID = " + projectId + " is not found.");
    }
}
