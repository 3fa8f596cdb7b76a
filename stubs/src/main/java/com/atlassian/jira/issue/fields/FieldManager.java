package com.atlassian.jira.issue.fields;

/* Stand-in for Jira's FieldManager (stubs/): a field by id ("reporter", "assignee", "customfield_10000", ...). */
public interface FieldManager {
    Field getField(String id);
}
