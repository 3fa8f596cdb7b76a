/*
 * Builds the Client record shown for a phone number, using the caller's most recent support issue
 * when there is one. With a previous issue, it takes the client name and configured fields from
 * FieldHelper. It also adds a link to a Jira issue search for that number and a create-issue link
 * prefilled with the old issue's custom field values. Without a previous issue, only the number
 * and a plain create link are set. Every link starts from the Jira base URL, which is read once in
 * the constructor, and the settings are also taken once at construction.
 */
package com.norvonex.jira.starline.callcenter.helpers;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.norvonex.jira.starline.callcenter.clients.Client;
import com.norvonex.jira.starline.callcenter.exceptions.NotFoundFieldException;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class ClientHelper {
    /**
     * The values are placed as given, so the text values must already be URL-encoded; the project
     * id and issue type id are inserted raw.
     */
    private static final String PARAMS_PATTERN = "pid=%s&issuetype=%s&reporter=%s&assignee=%s&summary=%s";

    private CustomFieldManager customFieldManager;
    private IssueTypeSchemeManager issueTypeSchemeManager;
    private FieldHelper fieldHelper;
    private OperatingSettings settings;
    private String baseUrl;
    private String clientUrl;

    public ClientHelper(ApplicationProperties applicationProperties, CustomFieldManager customFieldManager, IssueTypeSchemeManager issueTypeSchemeManager, SettingsHelper settingsHelper, FieldHelper fieldHelper) {
        this.fieldHelper = fieldHelper;
        this.settings = settingsHelper.getOperatingSettings();
        this.customFieldManager = customFieldManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        // The URL ends with "?", so the pattern's first parameter "pid=" is appended directly,
        // with no "&".
        this.baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL) + "/secure/CreateIssueDetails!init.jspa?";
        // The URL ends with "jql=", and the whole query text must be URL-encoded before it is
        // appended.
        this.clientUrl = applicationProperties.getString(APKeys.JIRA_BASEURL) + "/issues/?jql=";
    }

    public Client getClientFromIssue(String number, Issue lastIssue, User reporter) throws NotFoundFieldException {
        // No field lookups happen on this path, so no NotFoundFieldException can arise, and no
        // profile link is set.
        if (lastIssue == null) return new Client(number, createTaskLink(reporter, number));
        String name = fieldHelper.getClientSummary(lastIssue);
        Client client = new Client(number, name, fieldHelper.getClientFields(lastIssue));

        // For number 999123456, telephone field "Phone" and extra field "Mobile phone", the query
        // is project="<support project>" and ("Phone"~999123456 or "Mobile phone"~999123456),
        // which is then URL-encoded as a whole.
        client.setProfileLink(clientUrl + encode(getJqlParams(number)));
        client.setTaskLink(createTaskLink(reporter, number, lastIssue));

        return client;
    }

    private String createIssueLink(Project project, User reporter, String number) {
        Long projectId = project.getId();
        IssueType issueType = issueTypeSchemeManager.getDefaultIssueType(project);
        // When the project's scheme has no default issue type, the fixed id "3" is used.
        String issuetype = issueType != null ? issueType.getId() : "3";
        // The calling user becomes both reporter and assignee, and the summary is prefilled with
        // the project key.
        String assignee = reporter.getName();
        String summary = project.getKey();
        // The number goes under the configured telephone field id, so the new issue opens with the
        // phone already filled in; for example, "+7 999" with id customfield_10010 gives
        // "&customfield_10010=%2B7+999".
        String taskParam = "&" + settings.getTelephoneFieldId() + "=" + encode(number);
        String params = String.format(PARAMS_PATTERN, projectId, issuetype, encode(reporter.getName()), encode(assignee), encode(summary));
        return baseUrl + params + taskParam;
    }

    private String createTaskLink(User reporter, String number, Issue issue) {
        StringBuilder builder = new StringBuilder(createIssueLink(settings.getSupportProject(), reporter, number));
        Set<String> notCopiedFieldNames = settings.getNotCopiedFieldNames();

        for (CustomField field : customFieldManager.getCustomFieldObjects(issue)) {
            // Fields are skipped by display name, not by id, so the not-copied set must hold field
            // names.
            if (notCopiedFieldNames.contains(field.getName())) continue;

            // Only non-null values are appended, each as its toString() text; for a multi-value
            // field, that is whatever toString() of the returned object yields.
            Object valueFromIssue = field.getCustomFieldType().getValueFromIssue(field, issue);
            if (valueFromIssue != null)
                builder.append("&").append(field.getId()).append("=").append(encode(valueFromIssue.toString()));
        }
        return builder.toString();
    }

    private String createTaskLink(User reporter, String number) {
        return createIssueLink(settings.getSupportProject(), reporter, number);
    }

    /**
     * Field names are double-quoted and the number is inserted unquoted after ~. An empty
     * additional-field list leaves only the telephone clause inside the parentheses. The query
     * matches JqlHelper.getQuerySearchIssues, but it filters by project name instead of id and has
     * no ordering.
     */
    private String getJqlParams(String number) {
        String additionalNumberFields =
                Joiner.on("").join(
                        // Add additional number fields. Something like: or "Mobile phone"~999123456 or "Home phone"~999123456
                        Iterables.transform(settings.getAdditionalNumberFieldNames(), new Function<String, String>() {
                            @Override
                            public String apply(String field) {
                                return " or \"" + field + "\"~" + number;
                            }
                        }
                        )
                );
        return "project=\"" + settings.getSupportProject().getName() +
                "\" and (\"" +
                settings.getTelephoneFieldName() +
                "\"~" + number +
                additionalNumberFields + ")";
    }

    private static String encode(String value) {
        // String.valueOf turns a null into the text "null", so a null value is encoded as that
        // word and does not throw.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
