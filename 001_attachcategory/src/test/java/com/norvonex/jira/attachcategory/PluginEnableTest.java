package com.norvonex.jira.attachcategory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvonex.jira.attachcategory.facade.SmartAttachmentsFacade;

import org.junit.Test;

import standin.host.JiraHost;

public class PluginEnableTest {
    @Test
    public void theStartEnablesEveryBeanBesideTheCallCentre() throws Exception {
        JiraHost host = SmartAttachmentsHost.start();
        try {
            assertNotNull(host.getPlugin("com.norvonex.jira.starline.callcenter"));
            org.springframework.context.support.GenericApplicationContext context = host.getPlugin(SmartAttachmentsHost.KEY).getContext();
            for (String name : context.getBeanDefinitionNames()) {
                assertNotNull(name, context.getBean(name));
            }
            assertTrue(context.getBeanDefinitionCount() > 60);
            assertNotNull(host.getComponent(SmartAttachmentsFacade.class));
        } finally {
            host.stop();
        }
    }
}
