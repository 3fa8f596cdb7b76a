/*
 * Calls the plug-in's tool REST resource as seed users and checks the JSON answers: operator
 * tokens with the WebSocket URL, client cards and issue lists looked up by phone, extra number
 * fields, and the deletion of a missed call. Tests that change host properties or plug-in settings
 * restore them in finally, since all tests share one host.
 */
package com.norvonex.jira.starline.callcenter.rest;

import static com.norvonex.jira.starline.callcenter.CallcenterHost.REST;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.getJson;
import static com.norvonex.jira.starline.callcenter.CallcenterHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvonex.jira.starline.callcenter.CallcenterHost;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;
import standin.jira.HostApplicationProperties;
import standin.jira.HostCustomField;
import standin.jira.HostIssue;

public class ToolRestTest {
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
    public void tokenIsGivenOnlyForTheLoggedInOperator() throws Exception {
        JsonObject own = getJson(host, "anna", REST + "/tool/token?operator=anna").getAsJsonObject();
        assertTrue(own.get("success").getAsBoolean());
        // A token is 36 characters long and is given only when the operator parameter names the
        // logged-in user.
        assertEquals(36, own.get("token").getAsString().length());
        assertEquals("wss://localhost:8443/callcenter", own.get("url").getAsString());

        JsonObject other = getJson(host, "anna", REST + "/tool/token?operator=boris").getAsJsonObject();
        assertFalse(other.get("success").getAsBoolean());
        // For another operator the answer has success false and no token field at all.
        assertFalse(other.has("token"));
    }

    @Test
    public void webSocketUrlTakesTheHostOfABaseUrlWithAContextPath() throws Exception {
        HostApplicationProperties properties = host.getComponent(HostApplicationProperties.class);
        String baseUrl = properties.getString("jira.baseurl");
        // Even with a context path in the base URL, the WebSocket URL keeps its fixed port and
        // path.
        properties.setString("jira.baseurl", "http://localhost/jira");
        try {
            assertEquals("wss://localhost:8443/callcenter", getJson(host, "anna", REST + "/tool/token?operator=anna").getAsJsonObject().get("url").getAsString());
        } finally {
            properties.setString("jira.baseurl", baseUrl);
        }
    }

    @Test
    public void clientCardComesFromTheLastUpdatedSupportIssueWithThatPhone() throws Exception {
        JsonObject card = getJson(host, "anna", REST + "/tool/renderinfo?number=79161234567").getAsJsonObject();
        assertTrue(card.get("found").getAsBoolean());
        assertEquals("Romashka LLC", card.get("summary").getAsString());
        assertTrue(card.get("fields").toString().contains("{\"name\":\"Client city\",\"value\":\"Moscow\"}"));
        // The task link opens the create screen for project id 10000, with the client fields
        // copied into parameters that are form-encoded (a space becomes +).
        assertTrue(card.get("taskLink").getAsString().contains("CreateIssueDetails!init.jspa?pid=10000&"));
        assertTrue(card.get("taskLink").getAsString().endsWith("&customfield_10001=Romashka+LLC&customfield_10002=Moscow"));

        JsonObject unknown = getJson(host, "anna", REST + "/tool/renderinfo?number=70000000000").getAsJsonObject();
        assertFalse(unknown.get("found").getAsBoolean());
        // For an unknown number, the task link pre-fills the caller as reporter and assignee, the
        // summary and the phone.
        assertTrue(unknown.get("taskLink").getAsString().endsWith("&reporter=anna&assignee=anna&summary=SUP&customfield_10000=70000000000"));
    }

    @Test
    public void clientIssuesAreListedNewestFirstWithDatesForTheUser() throws Exception {
        JsonArray issues = getJson(host, "anna", REST + "/tool/clientissues?number=79161234567").getAsJsonArray();
        assertEquals(2, issues.size());
        JsonObject last = issues.get(0).getAsJsonObject();
        assertEquals("SUP-2", last.get("key").getAsString());
        assertEquals("In Progress", last.get("status").getAsString());
        // created 14:05 UTC, shown in anna's time zone (Moscow)
        assertEquals("20/Nov/26 5:05 PM", last.get("created").getAsString());
        // The same creation time in the second user's time zone shows three hours earlier.
        assertEquals("20/Nov/26 2:05 PM", getJson(host, "boris", REST + "/tool/clientissues?number=79161234567")
                .getAsJsonArray().get(0).getAsJsonObject().get("created").getAsString());
    }

    @Test
    public void additionalNumberFieldsFindOnlyTheSupportProjectsIssues() throws Exception {
        HostCustomField mobile = host.getCustomFields().addCustomField("Client mobile", "textfield");
        // The name is added to the live set held by the OperatingSettings bean, and the finally
        // block removes it so other tests see the original fields.
        Set<String> numberFields = host.getPlugin(CallcenterHost.KEY).getContext().getBean(OperatingSettings.class).getAdditionalNumberFieldNames();
        numberFields.add("Client mobile");
        try {
            assertEquals(201, send(host, "ivan", "POST", "/rest/api/2/issue", "{\"fields\":{\"project\":{\"key\":\"DEV\"},"
                    + "\"issuetype\":{\"name\":\"Task\"},\"summary\":\"Mobile app\",\"" + mobile.getId() + "\":\"79161234567\"}}").statusCode());
            // The DEV issue has the same number in the new field but is not listed, so the list
            // stays at 2.
            assertEquals(2, getJson(host, "anna", REST + "/tool/clientissues?number=79161234567").getAsJsonArray().size());
            JsonObject card = getJson(host, "anna", REST + "/tool/renderinfo?number=79161234567").getAsJsonObject();
            assertEquals("Romashka LLC", card.get("summary").getAsString());
            // The profile link's JQL limits the search to the support project and joins each
            // number field with "or" using ~.
            assertEquals("project=\"Support\" and (\"Client phone\"~79161234567 or \"Client mobile\"~79161234567)",
                    URLDecoder.decode(card.get("profileLink").getAsString().split("jql=")[1], StandardCharsets.UTF_8));
        } finally {
            numberFields.remove("Client mobile");
        }
    }

    @Test
    public void onlyASupportLeadDeletesAMissedCall() throws Exception {
        HostIssue before = host.getIssues().getIssueObject("SUP-3");
        assertFalse(getJson(host, "anna", REST + "/tool/deletemissed?number=4957654321").getAsJsonObject().get("success").getAsBoolean());
        // A refused delete leaves the issue's updated time unchanged.
        assertEquals(before.getUpdated(), host.getIssues().getIssueObject("SUP-3").getUpdated());

        assertTrue(getJson(host, "lena", REST + "/tool/deletemissed?number=4957654321").getAsJsonObject().get("success").getAsBoolean());
        HostIssue after = host.getIssues().getIssueObject("SUP-3");
        // A lead's delete sets the description to a single space and moves the updated time
        // forward.
        assertEquals(" ", after.getDescription());
        assertTrue(after.getUpdated().after(before.getUpdated()));

        // A number with no matching issue gives success false, even for a lead.
        assertFalse(getJson(host, "lena", REST + "/tool/deletemissed?number=70000000000").getAsJsonObject().get("success").getAsBoolean());
    }
}
