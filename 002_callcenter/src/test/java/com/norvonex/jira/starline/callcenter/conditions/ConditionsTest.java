/*
 * Checks which call-centre parts a user's profile page renders, with and without a plug-in
 * licence, by searching the page HTML for marker strings. The licence is set with
 * CallcenterHost.license and cleared in finally, so the unlicensed test holds in either run order.
 */
package com.norvonex.jira.starline.callcenter.conditions;

import static com.norvonex.jira.starline.callcenter.CallcenterHost.get;
import static org.junit.Assert.assertEquals;

import com.norvonex.jira.starline.callcenter.CallcenterHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

public class ConditionsTest {
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = CallcenterHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /* what of the call centre a user's profile page shows: last-calls panel, client resources, leads' resources */
    private static String shown(String user) throws Exception {
        String page = get(host, user, "/secure/ViewProfile.jspa");
        // Markers are joined in a fixed order with their trailing spaces kept: an operator with
        // the panel and client resources gives "panel client ", and a page with none gives "".
        return (page.contains("callcenter-last-calls") ? "panel " : "")
                + (page.contains(CallcenterHost.KEY + ":callcenter-resources") ? "client " : "")
                + (page.contains(CallcenterHost.KEY + ":lead-resources") ? "leads" : "");
    }

    @Test
    public void withoutALicenceNothingIsShown() throws Exception {
        assertEquals("", shown("anna"));
        assertEquals("", shown("lena"));
    }

    @Test
    public void withALicenceOperatorsAndLeadsSeeTheirParts() throws Exception {
        CallcenterHost.license(host);
        try {
            assertEquals("panel client ", shown("anna"));
            assertEquals("client leads", shown("lena"));
            assertEquals("", shown("ivan"));
        } finally {
            // A null licence removes the one set above, so withoutALicenceNothingIsShown still
            // holds if it runs later.
            host.getPlugin(CallcenterHost.KEY).getLicenseManager().setLicense(null);
        }
    }
}
