package com.atlassian.jira.event.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

/* Stand-in for Jira's IssueEvent (stubs/): an issue, the user who changed it and the event type. */
public class IssueEvent {
    private final Issue issue;
    private final User user;
    private final Long eventTypeId;

    public IssueEvent(Issue issue, User user, Long eventTypeId) {
        this.issue = issue;
        this.user = user;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue() {
        return issue;
    }

    public User getUser() {
        return user;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
