package com.atlassian.jira.issue.issuetype;

/* Stand-in for Jira's IssueType (stubs/). */
public interface IssueType {
    String getId();

    String getName();
}
