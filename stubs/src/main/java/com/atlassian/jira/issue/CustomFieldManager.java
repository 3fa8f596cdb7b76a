package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

/* Stand-in for Jira's CustomFieldManager (stubs/). */
public interface CustomFieldManager {
    CustomField getCustomFieldObjectByName(String customFieldName);

    List<CustomField> getCustomFieldObjects();

    List<CustomField> getCustomFieldObjects(Issue issue);
}
