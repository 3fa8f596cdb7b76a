package com.atlassian.jira.issue;

/* Stand-in for Jira's MutableIssue (stubs/). */
public interface MutableIssue extends Issue {
    void setDescription(String description);

    void store();
}
