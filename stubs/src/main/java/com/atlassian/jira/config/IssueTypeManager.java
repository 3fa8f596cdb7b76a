package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

/* Stand-in for Jira's IssueTypeManager (stubs/). */
public interface IssueTypeManager {
    IssueType getIssueType(String id);
}
