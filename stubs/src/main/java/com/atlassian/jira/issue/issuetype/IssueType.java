package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

/* Stand-in for Jira's IssueType (stubs/). */
public interface IssueType extends IssueConstant {
}
