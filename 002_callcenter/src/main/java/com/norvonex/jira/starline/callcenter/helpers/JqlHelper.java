package com.norvonex.jira.starline.callcenter.helpers;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.util.Date;

/**
 * Builds issue searches for a phone number, always limited to the support project.
 */
public class JqlHelper {

    private OperatingSettings settings;

    public JqlHelper(SettingsHelper settingsHelper) {
        settings = settingsHelper.getOperatingSettings();
    }

    /**
     * Matches the number with a like (~) test on the telephone field or any additional number
     * field, most recently updated first.
     */
    public Query getQuerySearchIssues(String number) {
        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        final JqlClauseBuilder builder = queryBuilder.where()
                // Number with and operation: and ("Phone number"~numberId or the additional numbers below)
                .project(settings.getSupportProjectId()).and().sub().
                        field(settings.getTelephoneFieldName()).like(number);
        // Number with or operation: or ("Mobile phone"~mphone or "Home phone"~hphone or "Work phone"~wphone)
        for (String field : settings.getAdditionalNumberFieldNames()) {
            builder.or().field(field).like(number);
        }
        // Closing the group keeps the project clause applied to every number field.
        builder.endsub();
        return queryBuilder.orderBy().updatedDate(SortOrder.DESC).buildQuery();
    }

    /**
     * Same number match, restricted to Open or Reopened issues updated after the given date. No
     * ordering is set.
     */
    public Query getQuerySearchIssuesAfterDate(Date date, String number) {
        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        final JqlClauseBuilder builder = queryBuilder.where().project(settings.getSupportProjectId()).and().sub().
                field(settings.getTelephoneFieldName()).
                like(number);

        // Number with or operation: or ("Mobile phone"~mphone or "Home phone"~hphone or "Work phone"~wphone)
        for (String field : settings.getAdditionalNumberFieldNames()) {
            builder.or().field(field).like(number);
        }
        // Status: in ("Open"~open or "Reopened"~reopened)
        builder.endsub().and().status("Open", "Reopened").and().updatedAfter(date);
        return queryBuilder.buildQuery();
    }
}
