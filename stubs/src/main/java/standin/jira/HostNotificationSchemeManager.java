/*
 * Recipients come in a fixed order: reporter, then assignee, then watchers sorted by user key.
 * Watchers are found by asking the watcher manager about every known user.
 */
package standin.jira;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/* The stand-in's one notification scheme: for every issue event, the issue's reporter, assignee and watchers are
   notified, each once, if they have an e-mail address. */
public class HostNotificationSchemeManager implements NotificationSchemeManager {
    private final Users users;
    private final WatcherManager watcherManager;

    public HostNotificationSchemeManager(Users users, WatcherManager watcherManager) {
        this.users = users;
        this.watcherManager = watcherManager;
    }

    /* a new, modifiable set */
    @Override
    public Set<NotificationRecipient> getRecipients(IssueEvent event) {
        Set<NotificationRecipient> recipients = new LinkedHashSet<>();
        Issue issue = event == null ? null : event.getIssue();
        if (issue == null) {
            return recipients;
        }
        add(recipients, issue.getReporter());
        add(recipients, issue.getAssignee());
        List<HostUser> all = new ArrayList<>(users.getUsers());
        all.sort(Comparator.comparing(HostUser::getKey));
        for (HostUser user : all) {
            if (watcherManager.isWatching(user, issue)) {
                add(recipients, user);
            }
        }
        return recipients;
    }

    private void add(Set<NotificationRecipient> recipients, ApplicationUser user) {
        HostUser current = user == null ? null : users.getUserByKey(user.getKey());
        if (current != null && current.getEmailAddress() != null && !current.getEmailAddress().trim().isEmpty()) {
            recipients.add(new NotificationRecipient(current));
        }
    }
}
