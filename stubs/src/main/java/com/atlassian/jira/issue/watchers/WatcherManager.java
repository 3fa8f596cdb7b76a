package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's WatcherManager (stubs/). */
public interface WatcherManager {
    boolean isWatching(ApplicationUser user, Issue issue);
}
