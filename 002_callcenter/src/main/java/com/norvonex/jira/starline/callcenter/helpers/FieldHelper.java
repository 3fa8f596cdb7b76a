/*
 * Reads display text for configured custom fields from an issue, for use in a client summary. Each
 * field is looked up by name, and a missing field raises NotFoundFieldException. A null value
 * gives the configured empty-field message. Any other value is rendered through the field type's
 * "templateHelper" velocity parameter when one is present, falling back to toString().
 * getClientFields and getClientSummary both go through getValue, so they share these rules.
 */
package com.norvonex.jira.starline.callcenter.helpers;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.norvonex.jira.starline.callcenter.clients.ClientField;
import com.norvonex.jira.starline.callcenter.exceptions.NotFoundFieldException;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldHelper {
    public static final Logger log = LoggerFactory.getLogger(FieldHelper.class);

    private CustomFieldManager customFieldManager;
    private OperatingSettings settings;

    public FieldHelper(CustomFieldManager customFieldManager, SettingsHelper settingsHelper) {
        this.customFieldManager = customFieldManager;
        this.settings = settingsHelper.getOperatingSettings();
    }


    /**
     * The list keeps the order of the configured client field names; the first name with no
     * matching field aborts the whole list with the exception.
     */
    public List<ClientField> getClientFields(Issue lastIssue) throws NotFoundFieldException {
        List<ClientField> allFields = new ArrayList<ClientField>();
        for (String fieldName : settings.getClientFieldNames()) {
            allFields.add(new ClientField(fieldName, getValue(lastIssue, fieldName)));
        }
        return allFields;
    }

    private String getValue(Issue lastIssue, String fieldName) throws NotFoundFieldException {
        CustomField customField = customFieldManager.getCustomFieldObjectByName(fieldName);
        String value;

        if (customField == null) {
            throw new NotFoundFieldException("Not found " + fieldName + " field");
        } else {
            Object customFieldValue = lastIssue.getCustomFieldValue(customField);
            // An empty field is not an error: the settings' placeholder message is returned
            // instead of a value.
            if (customFieldValue == null) return settings.getEmptyFieldMessage();

            value = extractValue(lastIssue, fieldName, customField, customFieldValue);
        }

        return value;
    }

    private String extractValue(Issue lastIssue, String fieldName, CustomField customField, Object customFieldValue) {
        String value;
        // The velocity parameters are requested with a null third argument; only the
        // "templateHelper" entry is used.
        Map velocityParameters = customField.getCustomFieldType().getVelocityParameters(lastIssue, customField, null);
        Object templateHelper = velocityParameters.get("templateHelper");

        if (templateHelper == null) value = customFieldValue.toString();
        else try {
            // getDeclaredMethod finds only a no-argument getViewContent declared on the helper's
            // own class, so an inherited method is not found and takes the fallback path.
            Method getViewContent = templateHelper.getClass().getDeclaredMethod("getViewContent");
            value = getViewContent.invoke(templateHelper).toString();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Any reflective failure means the field is treated as ordinary and its raw value's
            // toString() is used.
            log.debug("Field " + fieldName + " : Is not nFeed field");
            value = customFieldValue.toString();
        }

        return value;
    }

    public String getClientSummary(Issue lastIssue) throws NotFoundFieldException {
        // Uses the same lookup as the client fields, so a missing summary field throws and an
        // empty one yields the placeholder message.
        return getValue(lastIssue, settings.getClientSummaryFieldName());
    }
}
