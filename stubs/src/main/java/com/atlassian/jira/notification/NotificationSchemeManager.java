package com.atlassian.jira.notification;

import com.atlassian.jira.event.issue.IssueEvent;

import java.util.Set;

/* Stand-in for Jira's NotificationSchemeManager (stubs/): who is notified of an issue event. */
public interface NotificationSchemeManager {
    Set<NotificationRecipient> getRecipients(IssueEvent event);
}
