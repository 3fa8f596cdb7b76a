/*
 * Tests the plug-in's client phone field, customfield_10000, through Jira's REST issue API: edits
 * and creates as one user, then reads the issue page or the host's issue store. According to the
 * expected error, a value is accepted only if it has digits only and a length of 10 or 11.
 */
package com.norvonex.jira.starline.callcenter.customfields;

import static com.norvonex.jira.starline.callcenter.CallcenterHost.get;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvonex.jira.starline.callcenter.CallcenterHost;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

public class ClientNumberFieldTest {
    /**
     * Whole bodies are compared, so any change to the message text or the field id breaks these
     * assertions.
     */
    private static final String ERROR = "{\"errors\":{\"customfield_10000\":\"The phone number must be digits only, of length 10, 11\"}}";
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = CallcenterHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    private static HttpResponse<String> edit(String phone) throws Exception {
        return send(host, "anna", "PUT", "/rest/api/2/issue/SUP-1", "{\"fields\":{\"customfield_10000\":\"" + phone + "\"}}");
    }

    @Test
    public void aPhoneOfDigitsOfAConfiguredLengthIsSavedAndShown() throws Exception {
        assertEquals(204, edit("4951234567").statusCode());
        // A saved value shows on the issue page inside the field's value element.
        assertTrue(get(host, "anna", "/browse/SUP-1").contains("<dd id=\"customfield_10000-val\">4951234567"));
    }

    @Test
    public void aPhoneOfAnotherLengthOrWithLettersIsRefused() throws Exception {
        // A 9-digit value and a value containing a letter get the same error.
        assertEquals(ERROR, edit("495123456").body());
        assertEquals(ERROR, edit("49512345a7").body());
        // Read straight from the issue store: SUP-2 still has its 11-digit value.
        assertEquals("79161234567", host.getIssues().getIssueObject("SUP-2").getCustomFieldValue(
                host.getCustomFields().getCustomField("customfield_10000")));
    }

    @Test
    public void theSupportPhoneFieldIsRequiredOnCreateWhereItIsUsed() throws Exception {
        HttpResponse<String> noPhone = send(host, "anna", "POST", "/rest/api/2/issue",
                "{\"fields\":{\"project\":{\"key\":\"SUP\"},\"issuetype\":{\"name\":\"Task\"},\"summary\":\"No phone\"}}");
        // In the support project the field is required on create, so leaving it out gives 400 with
        // the same error; the DEV project has no such field, so its create returns 201.
        assertEquals(400, noPhone.statusCode());
        assertEquals(ERROR, noPhone.body());
        assertEquals(201, send(host, "anna", "POST", "/rest/api/2/issue",
                "{\"fields\":{\"project\":{\"key\":\"DEV\"},\"issuetype\":{\"name\":\"Task\"},\"summary\":\"No phone field here\"}}").statusCode());
    }
}
