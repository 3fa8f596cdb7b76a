/*
 * Reacts to Jira issue events by linking the affected issue to the call its operator is currently
 * on. Spring calls afterPropertiesSet to register the listener with the event publisher and
 * destroy to unregister it, so events are delivered only between those two calls. For each event,
 * the issue must belong to the configured support project and the acting user must pass the
 * support-user check. Only then does LastCallsService do the linking.
 */
package com.norvonex.jira.starline.callcenter.last;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.norvonex.jira.starline.callcenter.exceptions.LastCallException;
import com.norvonex.jira.starline.callcenter.exceptions.LinkIssueWithCallException;
import com.norvonex.jira.starline.callcenter.exceptions.SaveCallException;
import com.norvonex.jira.starline.callcenter.helpers.ConditionsHelper;
import com.norvonex.jira.starline.callcenter.helpers.SettingsHelper;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class LastCallsIssueListener implements InitializingBean, DisposableBean {
    public static final Logger log = LoggerFactory.getLogger(LastCallsIssueListener.class);

    private EventPublisher eventPublisher;
    private LastCallsService lastCallsService;
    private OperatingSettings settings;
    private ConditionsHelper conditionsHelper;

    public LastCallsIssueListener(EventPublisher eventPublisher, LastCallsService lastCallsService, SettingsHelper settingsHelper,
                                  ConditionsHelper conditionsHelper) {
        this.eventPublisher = eventPublisher;
        this.lastCallsService = lastCallsService;
        this.conditionsHelper = conditionsHelper;
        // The OperatingSettings object is fetched once here and reused for every event.
        this.settings = settingsHelper.getOperatingSettings();
    }


    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        try {
            Issue issue = issueEvent.getIssue();
            User user = issueEvent.getUser();
            Project supportProject = settings.getSupportProject();
            Project issueProject = issue.getProjectObject();
            // Both conditions must hold. Events from other projects, or from users who are not
            // support users, are ignored.
            if (supportProject.equals(issueProject) && conditionsHelper.isSupportUser(user)) {
                lastCallsService.linkIssueWithCall(issue, user);
            }
        } catch (LastCallException | SaveCallException | LinkIssueWithCallException e) {
            log.error("Error linked call", e);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
