package com.atlassian.jira.issue.fields;

/* Stand-in for Jira's Field (stubs/): a system or custom field of issues. */
public interface Field {
    String getId();

    String getName();
}
