package com.atlassian.jira.issue;

/* Stand-in for Jira's IssueConstant (stubs/): an issue type, status, ... */
public interface IssueConstant {
    String getId();

    String getName();

    String getNameTranslation();

    String getIconUrl();
}
