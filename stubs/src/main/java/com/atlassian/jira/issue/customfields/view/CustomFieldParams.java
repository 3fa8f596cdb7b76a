package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

/* Stand-in for Jira's CustomFieldParams (stubs/). */
public interface CustomFieldParams {
    CustomField getCustomField();

    Object getFirstValueForNullKey();
}
