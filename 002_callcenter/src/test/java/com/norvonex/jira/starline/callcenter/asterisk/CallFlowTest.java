/*
 * Exercises the plug-in's Asterisk integration end to end on one shared host. The Asterisk object
 * from that host rings, answers, hangs up and restarts extensions, and the plug-in's
 * OperatorService bean shows each extension's state. Because the tests share the host in whatever
 * order JUnit runs them, each call test ends by hanging up and waiting until the extension is
 * free, and each pause test ends by unpausing. The tests cover manager reconnection after
 * restarts, pop-ups on every browser of an operator, click-to-call, a WebSocket port already in
 * use and queue pauses.
 */
package com.norvonex.jira.starline.callcenter.asterisk;

import static com.norvonex.jira.starline.callcenter.CallcenterHost.REST;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.await;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.getJson;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.openBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norvonex.jira.starline.callcenter.CallcenterHost;
import com.norvonex.jira.starline.callcenter.netty.WebSocketServer;
import com.norvonex.jira.starline.callcenter.operators.OperatorService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.asterisk.AsteriskStandIn;
import standin.host.JiraHost;

public class CallFlowTest {
    private static JiraHost host;
    private static AsteriskStandIn asterisk;
    private static OperatorService operators;

    @BeforeClass
    public static void startHost() throws Exception {
        host = CallcenterHost.start();
        asterisk = host.getAsterisk();
        // Taken from the plug-in's own Spring context, so the tests read the same operator state
        // that the plug-in updates.
        operators = host.getPlugin(CallcenterHost.KEY).getContext().getBean(OperatorService.class);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    private static String token(String operator) throws Exception {
        // Fetched as the operator himself, because the token endpoint gives a token only to the
        // logged-in operator (see ToolRestTest).
        return getJson(host, operator, REST + "/tool/token?operator=" + operator).getAsJsonObject().get("token").getAsString();
    }

    @Test
    public void logsInSyncsChannelsAndLogsInAgainAfterAsteriskRestarts() throws Exception {
        // Already true after start, which waited for this action.
        assertTrue("Login is followed by the channels sync", asterisk.getActions().contains("CoreShowChannels"));
        // four times in a row: each restart listens again however soon after the last one
        for (int restart = 0; restart < 4; restart++) {
            // Counts are taken before each restart, and the loop waits until both grow past them,
            // for example 1 login before the restart means waiting for 2.
            int logins = asterisk.getLogins();
            long versionChecks = asterisk.getActions().stream().filter("CoreSettings"::equals).count();
            assertEquals("restarted", asterisk.command("restart"));
            await(() -> asterisk.getLogins() > logins);
            // the manager connection is back once it has asked for the Asterisk version again
            await(() -> asterisk.getActions().stream().filter("CoreSettings"::equals).count() > versionChecks);
        }
    }

    @Test
    public void popUpsFollowTheCallOnEveryBrowserOfTheOperator() throws Exception {
        CallcenterHost.Browser first = openBrowser("anna", token("anna"));
        CallcenterHost.Browser second = openBrowser("anna", token("anna"));
        // The auth frames are handled after openBrowser returns, so this pause gives both sockets
        // time to register before the ring.
        Thread.sleep(300);
        asterisk.ring("101", "79161234567");
        assertEquals("{\"type\":\"RINGING\",\"message\":\"79161234567\"}", first.next());
        assertEquals("{\"type\":\"RINGING\",\"message\":\"79161234567\"}", second.next());
        asterisk.answer("101");
        assertEquals("{\"type\":\"CONVERSATION\",\"message\":\"79161234567\"}", first.next());
        assertEquals("{\"type\":\"CONVERSATION\",\"message\":\"79161234567\"}", second.next());
        asterisk.hangup("101");
        // Only the first browser's CLEAN is read; the wait for a free extension then keeps the
        // next test from starting during this call.
        assertEquals("{\"type\":\"CLEAN\"}", first.next());
        await(() -> operators.getSipStatus("101").isFree());
    }

    @Test
    public void aBrowserGetsTheCurrentCallWhenItRegistersAndAWrongTokenIsClosed() throws Exception {
        asterisk.ring("102", "4957654321");
        // Waits until the call is ringing, so the browser registers during the call and its first
        // frame is the current RINGING state rather than a new event.
        await(() -> operators.getSipStatus("102").isRingInbox());
        CallcenterHost.Browser browser = openBrowser("boris", token("boris"));
        assertEquals("{\"type\":\"RINGING\",\"message\":\"4957654321\"}", browser.next());
        asterisk.hangup("102");
        assertEquals("{\"type\":\"CLEAN\"}", browser.next());

        CallcenterHost.Browser intruder = openBrowser("boris", "not-the-token");
        // The test passes once the socket is closed or fails; if the server keeps it open, await
        // fails after 20 seconds.
        await(() -> intruder.closed);
    }

    @Test
    public void clickToCallOriginatesFromTheCallersExtensionUnlessTheClientIsInACall() throws Exception {
        JsonObject call = getJson(host, "boris", REST + "/asterisk/call?client=74951234567&issueKey=SUP-3").getAsJsonObject();
        assertTrue(call.get("success").getAsBoolean());
        assertTrue(asterisk.getActions().contains("Originate"));
        // Taking the first channel assumes no other call is open, which holds because every other
        // test hangs up and waits for a free extension.
        AsteriskStandIn.Channel channel = asterisk.getChannels().get(0);
        // The call starts from the requesting user's own extension, 102, with the client number as
        // the other party.
        assertEquals("102", channel.getExtension());
        assertEquals("74951234567", channel.getClient());
        asterisk.answer("102");
        await(() -> operators.getSipStatus("102").isBusy());

        // A second call to a client already in conversation is refused in the body with success
        // false, while the HTTP status is still 200 because getJson checks it.
        JsonObject busy = getJson(host, "anna", REST + "/asterisk/call?client=74951234567").getAsJsonObject();
        assertFalse(busy.get("success").getAsBoolean());
        assertEquals("The client is already in a call", busy.get("message").getAsString());
        asterisk.hangup("102");
        await(() -> operators.getSipStatus("102").isFree());
    }

    @Test
    public void aWebSocketServerWhosePortIsTakenLogsTheErrorWithItsCause() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped so the log output can be searched, and the finally block restores
        // it even if createBean throws.
        System.setErr(new PrintStream(log, true));
        try {
            // the plug-in's own server already listens on the WebSocket port
            ((WebSocketServer) host.getPlugin(CallcenterHost.KEY).getContext().getAutowireCapableBeanFactory()
                    .createBean(WebSocketServer.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false)).destroy();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("ERROR " + WebSocketServer.class.getName() + " - WebSocketServer didn`t start"));
        // The captured log must contain both the error line and the BindException cause.
        assertTrue(log.toString(), log.toString().contains("java.net.BindException"));
    }

    @Test
    public void pauseReachesAsteriskAsQueuePause() throws Exception {
        // A lead pauses another operator. The pause is recorded under the "SIP/" prefix plus that
        // operator's extension.
        assertTrue(getJson(host, "lena", REST + "/asterisk/pause?operator=boris&pause=true").getAsJsonObject().get("success").getAsBoolean());
        assertEquals(Boolean.TRUE, asterisk.getPauses().get("SIP/102"));
        // Unpausing here leaves queue state clean for the other tests, which share the host.
        getJson(host, "lena", REST + "/asterisk/pause?operator=boris&pause=false");
        assertEquals(Boolean.FALSE, asterisk.getPauses().get("SIP/102"));
    }

    @Test
    public void onlyTheOperatorHimselfOrALeadPausesHisLine() throws Exception {
        for (String caller : new String[] {"ivan", "anna"}) {
            // Neither an unrelated user nor a fellow operator may pause this line. The check
            // passes when no pause or a false pause is recorded.
            assertFalse(getJson(host, caller, REST + "/asterisk/pause?operator=boris&pause=true").getAsJsonObject().get("success").getAsBoolean());
            assertFalse(Boolean.TRUE.equals(asterisk.getPauses().get("SIP/102")));
        }
        // An operator pausing his own line succeeds; the next line unpauses it again.
        assertTrue(getJson(host, "anna", REST + "/asterisk/pause?operator=anna&pause=true").getAsJsonObject().get("success").getAsBoolean());
        assertEquals(Boolean.TRUE, asterisk.getPauses().get("SIP/101"));
        getJson(host, "anna", REST + "/asterisk/pause?operator=anna&pause=false");
    }
}
