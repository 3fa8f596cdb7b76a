/*
 * Boots the Jira host with the call-centre plug-in beside this app and checks two things about the
 * app's lifecycle. First, its Spring context comes up whole, with every bean buildable. Second,
 * once the host is stopped, the app no longer reacts to events sent through the host's publisher.
 */
package com.norvonex.jira.attachcategory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.facade.SmartAttachmentsFacade;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.springframework.aop.support.AopUtils;

import standin.host.JiraHost;

public class PluginEnableTest {
    @Test
    public void theStartEnablesEveryBeanBesideTheCallCentre() throws Exception {
        JiraHost host = SmartAttachmentsHost.start();
        try {
            assertNotNull(host.getPlugin("com.norvonex.jira.starline.callcenter"));
            org.springframework.context.support.GenericApplicationContext context = host.getPlugin(SmartAttachmentsHost.KEY).getContext();
            // Calling getBean on each definition forces each bean to be built, so a wiring failure
            // shows up here as an exception naming the bean.
            for (String name : context.getBeanDefinitionNames()) {
                assertNotNull(name, context.getBean(name));
            }
            // The lower bound catches a context that loaded only part of its bean definitions.
            assertTrue(context.getBeanDefinitionCount() > 60);
            assertNotNull(host.getComponent(SmartAttachmentsFacade.class));
            // the plug-in's services see the issue attachment service through its parameter-validating proxy
            assertTrue(AopUtils.isAopProxy(context.getBean(IssueAttachmentService.class)));
        } finally {
            // The host is stopped even when an assert fails, so later tests can start their own.
            host.stop();
        }
    }

    @Test
    public void aStoppedPlugInNoLongerGetsJiraEvents() throws Exception {
        JiraHost host = SmartAttachmentsHost.start();
        host.stop();
        AtomicBoolean reached = new AtomicBoolean();
        // The event is published after the stop. Any listener still subscribed that reads the
        // event type flips the flag, so a false flag means nothing reacted.
        host.getEventPublisher().publish(new IssueEvent(null, null, EventType.ISSUE_UPDATED_ID) {
            @Override
            public Long getEventTypeId() { // the host's watchers read no event type for an event without an issue
                reached.set(true);
                return super.getEventTypeId();
            }
        });
        assertFalse(reached.get());
    }
}
