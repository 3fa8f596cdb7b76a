package com.atlassian.jira.issue.status;

/* Stand-in for Jira's issue Status (stubs/). */
public interface Status {
    String getName();
}
