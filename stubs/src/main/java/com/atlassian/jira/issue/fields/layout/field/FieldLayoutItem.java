package com.atlassian.jira.issue.fields.layout.field;

/* Stand-in for Jira's FieldLayoutItem (stubs/). */
public interface FieldLayoutItem {
}
