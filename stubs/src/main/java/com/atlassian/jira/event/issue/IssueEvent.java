package com.atlassian.jira.event.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

import java.util.Collections;
import java.util.Map;

/* Stand-in for Jira's IssueEvent (stubs/): an issue, the user who changed it, the event type and, when there are any,
   the comment, the change group and event parameters. getUser() gives the crowd user (Jira 6 callers),
   getApplicationUser() the application user. */
public class IssueEvent {
    private final Issue issue;
    private final User user;
    private final ApplicationUser applicationUser;
    private final Comment comment;
    private final GenericValue changeLog;
    private final Map<String, Object> params;
    private final Long eventTypeId;
    private final boolean sendMail;

    public IssueEvent(Issue issue, User user, Long eventTypeId) {
        this.issue = issue;
        this.user = user;
        this.applicationUser = user instanceof ApplicationUser ? (ApplicationUser) user : null;
        this.comment = null;
        this.changeLog = null;
        this.params = Collections.emptyMap();
        this.eventTypeId = eventTypeId;
        this.sendMail = true;
    }

    public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId) {
        this(issue, user, null, null, params, eventTypeId, true);
    }

    public IssueEvent(Issue issue, ApplicationUser user, Comment comment, GenericValue changeLog, Map<String, Object> params,
                      Long eventTypeId, boolean sendMail) {
        this.issue = issue;
        this.user = user == null ? null : user.getDirectoryUser();
        this.applicationUser = user;
        this.comment = comment;
        this.changeLog = changeLog;
        this.params = params == null ? Collections.emptyMap() : params;
        this.eventTypeId = eventTypeId;
        this.sendMail = sendMail;
    }

    public Issue getIssue() {
        return issue;
    }

    public User getUser() {
        return user;
    }

    public ApplicationUser getApplicationUser() {
        return applicationUser;
    }

    public Comment getComment() {
        return comment;
    }

    public GenericValue getChangeLog() {
        return changeLog;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public boolean isSendMail() {
        return sendMail;
    }
}
