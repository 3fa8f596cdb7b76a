package com.atlassian.jira.issue.customfields.persistence;

/* Stand-in for Jira's CustomFieldValuePersister (stubs/): handed to custom field types, not called by them. */
public interface CustomFieldValuePersister {
}
