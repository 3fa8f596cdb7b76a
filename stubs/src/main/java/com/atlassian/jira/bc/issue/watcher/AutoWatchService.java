package com.atlassian.jira.bc.issue.watcher;

import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's AutoWatchService (stubs/): whether a user watches the issues they create or comment on. */
public interface AutoWatchService {
    boolean isAutoWatchEnabledForUser(ApplicationUser user);
}
