package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/* Stand-in for Jira's CustomField (stubs/). */
public interface CustomField extends Field {
    String getId();

    String getName();

    CustomFieldType getCustomFieldType();
}
