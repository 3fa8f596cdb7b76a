/*
 * Adds a user as a watcher of an issue, but only when Jira watching is switched on, the user is
 * not already watching and the user's auto-watch preference is enabled. Watcher state is read
 * through WatcherManager and written through WatcherService.
 */
package com.norvonex.jira.attachcategory.service;

import com.atlassian.jira.bc.issue.watcher.AutoWatchService;
import com.atlassian.jira.bc.issue.watcher.WatcherService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartIssueWatchService {
    private WatcherService watcherService;
    private WatcherManager watcherManager;
    private AutoWatchService autoWatchService;

    @Autowired
    public SmartIssueWatchService(@ComponentImport WatcherService watcherService,
                                  @ComponentImport WatcherManager watcherManager) {
        this.watcherService = watcherService;
        this.watcherManager = watcherManager;
        // AutoWatchService is fetched from ComponentAccessor instead of being injected, so it is
        // looked up once, when this bean is built.
        this.autoWatchService = ComponentAccessor.getComponent(AutoWatchService.class);
    }

    public void subscribeToWatchIssue(ApplicationUser user, Issue issue) {
        if (watcherService.isWatchingEnabled() && isNotWatching(user, issue)
                && autoWatchService.isAutoWatchEnabledForUser(user)) {
            // The user is both the watcher added and the acting user, so they subscribe
            // themselves. The single issue is wrapped in a one-element list for the bulk call.
            watcherService.addWatcherToAll(Lists.newArrayList(issue), user, user);
        }
    }

    public boolean isNotWatching(ApplicationUser user, Issue issue) {
        return !watcherManager.isWatching(user, issue);
    }
}
