/*
 * Finds issue fields that hold users or groups and reads their values from an issue. Candidates
 * are the built-in reporter and assignee fields plus any custom field whose type is one of four
 * user or group pickers. Search and listing combine the two sources as one stream, with the
 * default fields first. Value reading turns each selected field's value into a FieldValue through
 * a switch on the custom field type key.
 */
package com.norvonex.jira.attachcategory.field;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssueFieldManager {

    private final String MULTIGROUPPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker";
    private final String GROUPPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker";
    private final String MULTIUSERPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";
    private final String USERPICKER = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
    /**
     * Whitelist of picker type keys; custom fields of any other type are ignored by both the
     * search and the value reading.
     */
    private final List<String> CUSTOM_FIELD_TYPE_KEYS = Arrays.asList(
            MULTIGROUPPICKER,
            MULTIUSERPICKER,
            GROUPPICKER,
            USERPICKER
    );

    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;

    @Autowired
    public IssueFieldManager(@ComponentImport FieldManager fieldManager,
                             @ComponentImport CustomFieldManager customFieldManager) {
        this.fieldManager = fieldManager;
        this.customFieldManager = customFieldManager;
    }

    /**
     * Matches the query as a case-insensitive substring of the field name and keeps the first
     * limit hits, with reporter and assignee ahead of custom fields. With limit 1, a query
     * matching both built-in fields returns only reporter. query must not be null, and a negative
     * limit makes Stream.limit throw IllegalArgumentException.
     */
    public List<Field> findUserGroupFields(String query, int limit) {
        String lowerCaseQuery = query.toLowerCase();
        return Stream.concat(getDefaultUserFields(), getUserGroupCustomFields())
                .filter(field -> field.getName().toLowerCase().contains(lowerCaseQuery))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Default field values come first, reporter before assignee. Custom field values follow in no
     * guaranteed order, because they pass through a map built by Collectors.toMap that keeps no
     * ordering.
     */
    public List<FieldValue> getFieldValues(List<String> fieldIds, Issue issue) {
        List<FieldValue> fieldValues = new ArrayList<>();
        fieldValues.addAll(getFieldValuesFromDefaultFields(fieldIds, issue));
        fieldValues.addAll(getFieldValuesFromCustomFields(fieldIds, issue));
        return fieldValues;
    }

    public List<Field> getUserGroupPickerFields() {
        return Stream.concat(getDefaultUserFields(), getUserGroupCustomFields())
                .collect(Collectors.toList());
    }

    private List<FieldValue> getFieldValuesFromDefaultFields(List<String> fieldIds, Issue issue) {
        List<FieldValue> fieldValues = new ArrayList<>();
        // Entries are keyed on the fixed ids, so a null reporter or assignee still adds an entry,
        // just an empty one whose isPresent() is false.
        if (fieldIds.contains("reporter")) {
            fieldValues.add(new FieldValue(issue.getReporter()));
        }
        if (fieldIds.contains("assignee")) {
            fieldValues.add(new FieldValue(issue.getAssignee()));
        }
        return fieldValues;
    }

    private List<FieldValue> getFieldValuesFromCustomFields(List<String> fieldIds, Issue issue) {
        List<FieldValue> fieldValues = new ArrayList<>();
        // Fields with a null value are dropped before building the map, since Collectors.toMap
        // rejects null values with a NullPointerException.
        getUserGroupCustomFields(fieldIds, issue).stream()
                .filter(customField -> issue.getCustomFieldValue(customField) != null)
                .collect(Collectors.toMap(customField -> customField, issue::getCustomFieldValue))
                .forEach((customField, value) -> parseCustomFieldValueAndFillList(fieldValues, customField, value));
        return fieldValues;
    }

    private void parseCustomFieldValueAndFillList(List<FieldValue> fieldValues, CustomField customField, Object customFieldValue) {
        if (customFieldValue == null) {
            return;
        }
        String customFieldKey = customField.getCustomFieldType().getKey();

        // Each branch casts to the shape the picker type stores. Both group pickers hold a list of
        // groups and the multi-user picker a list of users. The single user picker holds one user,
        // which is wrapped into a one-element list. A key outside these four adds nothing.
        switch (customFieldKey) {
            case MULTIGROUPPICKER:
            case GROUPPICKER: {
                List<Group> groups = (List<Group>) customFieldValue;
                fieldValues.add(new FieldValue(Collections.emptyList(), groups));
                break;
            }

            case MULTIUSERPICKER: {
                List<ApplicationUser> users = (List<ApplicationUser>) customFieldValue;
                fieldValues.add(new FieldValue(users, Collections.emptyList()));
                break;
            }

            case USERPICKER: {
                ApplicationUser user = (ApplicationUser) customFieldValue;
                fieldValues.add(new FieldValue(Collections.singletonList(user), Collections.emptyList()));

                break;
            }
        }
    }

    private List<CustomField> getUserGroupCustomFields(List<String> fieldIds, Issue issue) {
        return customFieldManager.getCustomFieldObjects(issue).stream()
                .filter(customField -> {
                    String currentCustomFieldId = customField.getId();
                    String currentCustomFieldTypeKey = customField.getCustomFieldType().getKey();
                    // A field must be both requested by id and of a picker type, so a requested
                    // text field is skipped here.
                    return fieldIds.contains(currentCustomFieldId) && CUSTOM_FIELD_TYPE_KEYS.contains(currentCustomFieldTypeKey);
                })
                .collect(Collectors.toList());
    }

    private Stream<Field> getDefaultUserFields() {
        return Stream.of(fieldManager.getField("reporter"),
                fieldManager.getField("assignee"));
    }

    private Stream<CustomField> getUserGroupCustomFields() {
        return customFieldManager.getCustomFieldObjects().stream()
                .filter(customField -> CUSTOM_FIELD_TYPE_KEYS.contains(customField.getCustomFieldType().getKey()));
    }
}
