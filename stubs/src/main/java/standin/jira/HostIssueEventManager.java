package standin.jira;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.Map;

/* Jira's issue event manager: builds the IssueEvent of the given type and publishes it to the host's listeners. */
public class HostIssueEventManager implements IssueEventManager {
    private final HostEventPublisher eventPublisher;

    public HostIssueEventManager(HostEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, ApplicationUser remoteUser, boolean sendMail) {
        Map<String, Object> eventParams = params == null ? new HashMap<>() : new HashMap<>(params);
        eventPublisher.publish(new IssueEvent(issue, remoteUser, null, null, eventParams, eventTypeId, sendMail));
    }
}
