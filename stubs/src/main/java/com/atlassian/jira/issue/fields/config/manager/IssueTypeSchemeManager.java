package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/* Stand-in for Jira's IssueTypeSchemeManager (stubs/). */
public interface IssueTypeSchemeManager {
    IssueType getDefaultIssueType(Project project);
}
