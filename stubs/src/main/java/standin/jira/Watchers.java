/*
 * Keeps watcher user keys in memory as one sorted set per issue, filled by addWatcherToAll and by
 * issue events.
 */
package standin.jira;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.bc.issue.watcher.AutoWatchService;
import com.atlassian.jira.bc.issue.watcher.WatcherService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/* Watchers of the Jira stand-in (user keys per issue). Watching is on, and auto-watch is on for every user: whoever
   creates an issue or comments on it watches it (this listens to the host's issue events). */
public class Watchers implements WatcherManager, WatcherService, AutoWatchService {
    private final Map<Long, Set<String>> watchers = new ConcurrentHashMap<>();

    public Watchers(HostEventPublisher eventPublisher) {
        eventPublisher.register(this);
    }

    @Override
    public boolean isWatching(ApplicationUser user, Issue issue) {
        Set<String> keys = user == null || issue == null ? null : watchers.get(issue.getId());
        return keys != null && keys.contains(user.getKey());
    }

    @Override
    public boolean isWatchingEnabled() {
        // Always true here, whereas Jira reads this from its global watching setting.
        return true;
    }

    @Override
    public void addWatcherToAll(Collection<Issue> issues, ApplicationUser remoteUser, ApplicationUser watcher) {
        if (watcher == null) {
            return;
        }
        for (Issue issue : issues) {
            addWatcher(issue.getId(), watcher.getKey());
        }
    }

    @Override
    public boolean isAutoWatchEnabledForUser(ApplicationUser user) {
        return user != null;
    }

    /* the keys of the users watching the issue */
    public Set<String> getWatcherKeys(Long issueId) {
        Set<String> keys = watchers.get(issueId);
        if (keys == null) {
            return new TreeSet<>();
        }
        synchronized (keys) {
            return new TreeSet<>(keys);
        }
    }

    @EventListener
    public void onIssueEvent(IssueEvent event) {
        ApplicationUser user = event.getApplicationUser();
        if (event.getIssue() != null && isAutoWatchEnabledForUser(user)
                && (EventType.ISSUE_CREATED_ID.equals(event.getEventTypeId()) || EventType.ISSUE_COMMENTED_ID.equals(event.getEventTypeId()))) {
            addWatcher(event.getIssue().getId(), user.getKey());
        }
    }

    private void addWatcher(Long issueId, String userKey) {
        Set<String> keys = watchers.computeIfAbsent(issueId, id -> new TreeSet<>());
        synchronized (keys) {
            keys.add(userKey);
        }
    }
}
