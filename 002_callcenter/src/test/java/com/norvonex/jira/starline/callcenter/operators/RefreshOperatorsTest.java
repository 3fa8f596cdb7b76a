/*
 * Checks that the scheduled OperatorService job picks up new operators: a user added to the
 * support group with a sip property stays untracked until the job runs, and after that a ring on
 * his extension is attributed to him.
 */
package com.norvonex.jira.starline.callcenter.operators;

import static com.norvonex.jira.starline.callcenter.CallcenterHost.await;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norvonex.jira.starline.callcenter.CallcenterHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

public class RefreshOperatorsTest {
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = CallcenterHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void anOperatorAddedToTheSupportGroupWithASipIsTrackedAfterTheRefresh() throws Exception {
        OperatorService operators = host.getPlugin(CallcenterHost.KEY).getContext().getBean(OperatorService.class);
        assertEquals(201, send(host, "admin", "POST", "/rest/api/2/group/user?groupname=support", "{\"name\":\"ivan\"}").statusCode());
        assertEquals(204, send(host, "admin", "PUT", "/rest/api/2/user/properties/sip?username=ivan", "\"103\"").statusCode());
        // Changing the group and the property alone does not start tracking.
        assertFalse(operators.isContainedSip("103"));

        // Runs the refresh job at once by its key instead of waiting for its schedule.
        host.getScheduler().runNow("OperatorService:job");
        host.getAsterisk().ring("103", "4951112233");
        // The extension has no status until it is tracked, hence the null check before
        // isRingInbox.
        await(() -> operators.getSipStatus("103") != null && operators.getSipStatus("103").isRingInbox());
        assertEquals("4951112233", operators.getOperatorStatus("ivan").getClientNumber());
    }
}
