package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.event.type.EventDispatchOption;

import java.util.Collection;

/* Stand-in for Jira's IssueManager (stubs/). */
public interface IssueManager {
    MutableIssue getIssueObject(String key);

    MutableIssue getIssueObject(Long id);

    Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);

    boolean isEditable(Issue issue);

    Collection<Long> getIssueIdsForProject(Long projectId);

    long getIssueCountForProject(Long projectId);
}
