/*
 * Tests that the plug-in records each answered call per operator, together with the support issues
 * created or edited during it, and lists those calls on the profile panel. call drives one call
 * through ring, answer and hang-up, waiting at each step for OperatorService to report the
 * matching state, and runs the given action only while the line is busy. Both tests share one host
 * and AO store, and each reads only its own operator's calls.
 */
package com.norvonex.jira.starline.callcenter.last;

import static com.norvonex.jira.starline.callcenter.CallcenterHost.await;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.get;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvonex.jira.starline.callcenter.CallcenterHost;
import com.norvonex.jira.starline.callcenter.last.ao.IssueWithCall;
import com.norvonex.jira.starline.callcenter.last.ao.LastCall;
import com.norvonex.jira.starline.callcenter.last.ao.LastCallsStorage;
import com.norvonex.jira.starline.callcenter.operators.OperatorService;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

public class LastCallsTest {
    private static JiraHost host;
    private static OperatorService operators;

    @BeforeClass
    public static void startHost() throws Exception {
        host = CallcenterHost.start();
        operators = host.getPlugin(CallcenterHost.KEY).getContext().getBean(OperatorService.class);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /**
     * Returns only after the extension is free again, so calls made one after another never
     * overlap.
     */
    private static void call(String extension, String client, Runnable duringCall) throws Exception {
        host.getAsterisk().ring(extension, client);
        await(() -> operators.getSipStatus(extension).isRingInbox());
        host.getAsterisk().answer(extension);
        await(() -> operators.getSipStatus(extension).isBusy());
        duringCall.run();
        host.getAsterisk().hangup(extension);
        await(() -> operators.getSipStatus(extension).isFree());
    }

    /**
     * Wraps checked exceptions in an AssertionError so that the calls can run inside the Runnable
     * given to call.
     */
    private static int status(String user, String method, String path, String json) {
        try {
            return send(host, user, method, path, json).statusCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void issuesCreatedOrEditedInTheSupportProjectDuringACallAreLinkedToIt() throws Exception {
        call("101", "74950001122", () -> {
            // During the call the test creates a support issue, edits SUP-1 and creates a DEV
            // issue; after the call it edits SUP-2. Only the two support actions made during the
            // call should be linked.
            assertEquals(201, status("anna", "POST", "/rest/api/2/issue",
                    "{\"fields\":{\"project\":{\"key\":\"SUP\"},\"issuetype\":{\"name\":\"Task\"},\"summary\":\"Call back\",\"customfield_10000\":\"74950001122\"}}"));
            assertEquals(204, status("anna", "PUT", "/rest/api/2/issue/SUP-1", "{\"fields\":{\"description\":\"Discussed on the phone\"}}"));
            assertEquals(201, status("anna", "POST", "/rest/api/2/issue",
                    "{\"fields\":{\"project\":{\"key\":\"DEV\"},\"issuetype\":{\"name\":\"Task\"},\"summary\":\"Not a support issue\"}}"));
        });
        assertEquals(204, status("anna", "PUT", "/rest/api/2/issue/SUP-2", "{\"fields\":{\"description\":\"After the call\"}}"));

        List<LastCall> calls = host.getPlugin(CallcenterHost.KEY).getContext().getBean(LastCallsStorage.class).getLastCalls("anna");
        // Exactly one call is stored for this operator, since only one was made on extension 101.
        assertEquals(1, calls.size());
        assertEquals("74950001122", calls.get(0).getClientNumber());
        // A TreeSet sorts the keys, so the comparison does not depend on the order in which links
        // were stored; the issue created during the call is SUP-4.
        Set<String> linked = new TreeSet<>();
        for (IssueWithCall issue : calls.get(0).getIssuesWithCall()) {
            linked.add(issue.getIssueKey());
        }
        assertEquals("[SUP-1, SUP-4]", linked.toString());
    }

    @Test
    public void theProfilePanelListsTheOperatorsCallsNewestFirstUpToTheLimit() throws Exception {
        // The panel is shown only with a licence (see ConditionsTest); it is not cleared here.
        CallcenterHost.license(host);
        for (int i = 0; i < 11; i++) {
            // With %02d the 11 clients run from 4950000000 to 4950000010.
            call("102", String.format("49500000%02d", i), () -> assertEquals(204, status("boris", "PUT", "/rest/api/2/issue/SUP-3",
                    "{\"fields\":{\"description\":\"call\"}}")));
        }
        String profile = get(host, "boris", "/secure/ViewProfile.jspa?name=boris");
        String[] rows = profile.split("<tr class=\"last-call\">");
        // Splitting on the row marker gives the text before the first row plus one piece per row,
        // so 11 pieces means exactly 10 rows and the oldest call, ending in 00, is left out.
        assertEquals(10 + 1, rows.length);
        // The newest call comes first, as INBOX, and row 10 holds the second oldest call.
        assertTrue(rows[1], rows[1].contains("<td>4950000010</td><td>INBOX</td>"));
        assertTrue(rows[10], rows[10].contains("<td>4950000001</td>"));
        // Issue links are built from the host's base URL.
        assertTrue(rows[1].contains("<a href='" + host.getBaseUrl() + "/browse/SUP-3'>"));
    }
}
