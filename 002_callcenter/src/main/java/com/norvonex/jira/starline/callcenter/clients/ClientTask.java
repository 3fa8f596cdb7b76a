/*
 * Copies an issue's summary, description, status name and key. The creation time is turned into
 * text once, with the given Jira formatter, when the object is constructed.
 */
package com.norvonex.jira.starline.callcenter.clients;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;

public class ClientTask {
    private String status;
    private String summary;
    private String description;
    private String created;
    private String key;

    public ClientTask(Issue issue, DateTimeFormatter dateTimeFormatter) {
        this.summary = issue.getSummary();
        this.description = issue.getDescription();
        this.created = dateTimeFormatter.format(issue.getCreated());
        this.status = issue.getStatusObject().getName();
        this.key = issue.getKey();
    }
}
