package com.atlassian.jira.bc.issue.watcher;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/* Stand-in for Jira's WatcherService (stubs/). */
public interface WatcherService {
    boolean isWatchingEnabled();

    void addWatcherToAll(Collection<Issue> issues, ApplicationUser remoteUser, ApplicationUser watcher);
}
