package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

/* Stand-in for Jira's IssueEventManager (stubs/): fires an IssueEvent of the given type. */
public interface IssueEventManager {
    void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, ApplicationUser remoteUser, boolean sendMail);
}
