/*
 * A renderable text custom field whose value is checked as a phone number against the operating
 * settings read in the constructor. The field configured as the telephone field is always checked,
 * and any other field using this type is checked only when it has a value. getVelocityParameters
 * adds a supportUser flag, taken from the logged-in user, so the view template can depend on that
 * role.
 */
package com.norvonex.jira.starline.callcenter.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.norvonex.jira.starline.callcenter.helpers.ConditionsHelper;
import com.norvonex.jira.starline.callcenter.helpers.SettingsHelper;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ClientNumberField extends RenderableTextCFType {

    private JiraAuthenticationContext context;
    private OperatingSettings settings;
    private ConditionsHelper conditionsHelper;

    public ClientNumberField(CustomFieldValuePersister customFieldValuePersister,
                             GenericConfigManager genericConfigManager,
                             JiraAuthenticationContext context,
                             SettingsHelper settingsHelper,
                             ConditionsHelper conditionsHelper) {
        super(customFieldValuePersister, genericConfigManager);
        this.context = context;
        this.conditionsHelper = conditionsHelper;
        this.settings = settingsHelper.getOperatingSettings();
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // The current user from the authentication context is passed to the helper unchanged, so
        // the template gets that user's role on every render.
        map.put("supportUser", conditionsHelper.isSupportUser(context.getUser()));
        return map;
    }


    @Override
    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
        Set<Integer> lengths = settings.getPhoneLengths();
        CustomField field = relevantParams.getCustomField();
        // The value under the null key is the text the user submitted for this field.
        Object value = relevantParams.getFirstValueForNullKey();
        // the telephone field is always validated, other fields only when filled in
        if (field.getName().contentEquals(settings.getTelephoneFieldName())
                || (value != null)) {
            // An empty telephone field becomes "", which fails, because lang3's isNumeric returns
            // false for an empty string.
            String phone = value != null ? value.toString() : "";
            // With lengths {10, 11}, "9161234567" passes: it has 10 digits and all are numeric.
            // "916-123" fails on both length and the dash.
            if (!lengths.contains(phone.length()) || !StringUtils.isNumeric(phone)) {
                // The error is keyed by the field id, so it is attached to this field and carries
                // the configured message.
                errorCollectionToAddTo.addError(field.getId(), settings.getPhoneLengthErrorMessage());
            }
        }
        // The base text validation still runs even after a phone error has been added, so both
        // sets of errors can appear together.
        super.validateFromParams(relevantParams, errorCollectionToAddTo, config);
    }
}
