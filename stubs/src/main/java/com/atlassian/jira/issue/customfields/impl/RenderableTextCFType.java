package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

/* Stand-in for Jira's RenderableTextCFType (stubs/): a text custom field whose value is kept on the issue. */
public class RenderableTextCFType implements CustomFieldType<String, String> {
    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;
    private volatile String key;

    public RenderableTextCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
    }

    @Override
    public String getKey() {
        // Null until setKey is called; Jira's types take the key from the module descriptor passed
        // to init.
        return key;
    }

    /* the host sets the complete module key when it registers the type */
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> params = new HashMap<>();
        params.put("value", issue == null ? null : getValueFromIssue(field, issue));
        return params;
    }

    @Override
    public String getValueFromIssue(CustomField field, Issue issue) {
        // Reads the value straight from the issue, whereas Jira's single-value field types load it
        // through the value persister.
        Object value = issue.getCustomFieldValue(field);
        return value == null ? null : value.toString();
    }

    @Override
    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
    }
}
