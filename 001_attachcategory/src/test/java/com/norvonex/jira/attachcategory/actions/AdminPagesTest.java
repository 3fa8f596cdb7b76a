/*
 * Drives the app's administration pages, the analytics switch, the events page and the issue panel
 * over HTTP. All tests share one host, so state carries from one test to the next: the scheme made
 * by supportScheme, the analytics setting and the chosen event types. The licence is set only
 * inside the panel test and is cleared in its finally block, so the other tests run without a
 * licence whatever order they run in.
 */
package com.norvonex.jira.attachcategory.actions;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.REST;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.attach;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

public class AdminPagesTest {
    private static JiraHost host;

    /**
     * One host serves the whole class, which keeps the boot cost to a single start.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /**
     * The scheme is created only when the lookup for project 10000 reports none. Any number of
     * tests can call this in any order and still leave a single "Support" scheme, whose first
     * category is marked basic.
     */
    private static void supportScheme() throws Exception {
        if (call(host, "anna", "GET", "/scheme/project?projectId=10000", null).toString().contains("\"isPresent\":false")) {
            call(host, "lena", "POST", "/scheme", "{\"name\":\"Support\",\"projectId\":10000,\"thumbnailSize\":200,\"formFieldType\":1,\"categories\":["
                    + "{\"name\":\"General\",\"basic\":true,\"issueTypes\":[],\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}},"
                    + "{\"name\":\"Contracts\",\"issueTypes\":[],\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}}]}");
        }
    }

    /**
     * Joins status and body, e.g. "403 <html>…", so one string can be checked with startsWith for
     * the status and contains for the content. The call helper cannot be used here because it
     * fails on any status other than 200.
     */
    private static String page(String user, String path) throws Exception {
        java.net.http.HttpResponse<String> page = send(host, user, "GET", path, null);
        return page.statusCode() + " " + page.body();
    }

    @Test
    public void administrationPagesShowWhatTheirActionsGiveToAdministratorsOnly() throws Exception {
        // No licence is set at this point, so the schemes page reports the licence as inactive and
        // carries the administrator's e-mail address.
        String schemes = page("admin", "/secure/SmartAttachmentsSchemes!default.jspa");
        assertTrue(schemes, schemes.startsWith("200 ") && schemes.contains("data-license-active=\"false\"") && schemes.contains("data-user-email=\"admin@example.com\""));
        assertTrue(page("anna", "/secure/SmartAttachmentsSchemes!default.jspa").startsWith("403 "));
        assertTrue(page("admin", "/secure/SmartAttachmentsMaintenance.jspa").contains("Attachment index: idle"));
        assertTrue(page("lena", "/secure/SmartAttachmentsMaintenance.jspa").startsWith("403 "));
        // These two action paths answer 404.
        assertTrue(page("admin", "/secure/SmartAttachmentsConfig.jspa").startsWith("404 "));
        assertTrue(page("admin", "/secure/ProjectAttachmentCategoryAction.jspa").startsWith("404 "));

        // The project page lists the project's issue-type ids as a comma-joined list, here "1,2".
        assertTrue(page("lena", "/secure/SmartAttachmentsProject.jspa?projectKey=SUP").contains("data-project-key=\"SUP\" data-issue-type-ids=\"1,2\""));
        assertTrue(page("anna", "/secure/SmartAttachmentsProject.jspa?projectKey=SUP").contains("You may not administer this project."));
        // With no projectKey given, the page answers with a message instead of project data.
        assertTrue(page("lena", "/secure/SmartAttachmentsProject.jspa").contains("No project was given."));
    }

    @Test
    public void analyticsAreSwitchedBySystemAdministratorsAndShownInTheFooters() throws Exception {
        // Only the system administrator may switch analytics; the project administrator is refused
        // with 403.
        assertEquals(403, send(host, "lena", "POST", REST + "/analytics", form("active", "false")).statusCode());
        assertEquals(200, send(host, "admin", "POST", REST + "/analytics", form("active", "false")).statusCode());
        assertTrue(page("anna", "/secure/ViewProfile.jspa").contains("<div id=\"smart-attachments-analytics\" data-enabled=\"false\"></div>"));
        assertTrue(page("anna", "/secure/ViewProfile.jspa").contains("<div id=\"smart-attachments-feedback\" data-user-email=\"anna@example.com\">"));
        assertTrue(page("admin", "/secure/SmartAttachmentsMaintenance.jspa").contains("data-enabled=\"true\" data-plugin-version=\"1.0.0\""));

        // Analytics were switched off just above, so the maintenance page reads "off" until the
        // POST that follows switches them back on.
        assertTrue(page("admin", "/secure/SmartAttachmentsMaintenance.jspa").contains("Usage statistics (Google Analytics): off"));
        call(host, "admin", "POST", "/analytics", form("active", "true"));
        assertTrue(page("anna", "/secure/ViewProfile.jspa").contains("data-enabled=\"true\" data-plugin-version=\"1.0.0\""));
        assertTrue(page("admin", "/secure/SmartAttachmentsMaintenance.jspa").contains("Usage statistics (Google Analytics): on"));
    }

    /**
     * Records the type id of every issue event it receives. The list is thread-safe because events
     * may be delivered on a thread other than the test's.
     */
    public static class Events {
        final List<Long> typeIds = new CopyOnWriteArrayList<>();

        @EventListener
        public void onIssueEvent(IssueEvent event) {
            typeIds.add(event.getEventTypeId());
        }
    }

    @Test
    public void theEventTypesChosenOnTheEventsPageAreFired() throws Exception {
        String events = page("admin", "/secure/SmartAttachmentsEvents!default.jspa");
        assertTrue(events, events.contains("<option value=\"10000\">Attachment categorised</option>"));
        // Maps categorising to type 10000 and renaming to 10001, and sets moving to -1; the test
        // later expects -1 never to be fired.
        send(host, "admin", "POST", "/secure/SmartAttachmentsEvents.jspa", form("addAttachmentIntoCategoryEventTypeId", "10000",
                "attachmentRenamedEventTypeId", "10001", "attachmentMovedEventTypeId", "-1"));
        assertTrue(page("admin", "/secure/SmartAttachmentsEvents!default.jspa").contains("<option value=\"10000\" selected>Attachment categorised</option>"));

        supportScheme();
        Events fired = new Events();
        host.getEventPublisher().register(fired);
        // The upload is announced first with its name and category id 2; the attach call that
        // follows is then filed under that category and fires the categorising event.
        call(host, "anna", "POST", "/attachments", form("issueKey", "SUP-1", "tempAttachments", "[{\"name\":\"deal.txt\",\"categoryId\":2}]"));
        attach(host, "anna", "SUP-1", "deal.txt", "the deal");
        assertTrue(fired.typeIds.toString(), fired.typeIds.contains(10000L));
        // Takes the first attachment of SUP-1, which in this class is the deal.txt just uploaded.
        String deal = String.valueOf(host.getComponent(standin.jira.Attachments.class).getAttachments(host.getIssues().getIssueObject("SUP-1")).get(0).getId());
        call(host, "anna", "POST", "/attachments/rename", form("issueKey", "SUP-1", "id", deal, "catId", "2", "name", "agreement.txt"));
        assertTrue(fired.typeIds.toString(), fired.typeIds.contains(10001L));
        call(host, "anna", "POST", "/attachments/move", form("issueKey", "SUP-1", "toCatId", "1", "attachments", deal));
        assertFalse(fired.typeIds.toString(), fired.typeIds.contains(-1L));
        // The listener is removed so later tests do not add to its list.
        host.getEventPublisher().unregister(fired);
    }

    @Test
    public void theIssuePanelIsShownWithALicenceWhereTheProjectHasASchemeAndTheUserMayEditOrThereAreAttachments() throws Exception {
        // Without a licence the panel is left out, yet the page still loads the licence-inactive
        // resource and the add-on info data.
        assertFalse(page("anna", "/browse/SUP-2").contains("smart-attachments-panel"));
        assertTrue(page("anna", "/browse/SUP-2").contains("<meta name=\"web-resource\" content=\"com.norvonex.jira.smart-attachments:license-inactive-resource\">"));
        assertTrue(page("anna", "/browse/SUP-2").contains("WRM._unparsedData[\"com.norvonex.jira.smart-attachments:issue-resources.addon-info\"]=\"true\";"));
        SmartAttachmentsHost.license(host);
        try {
            supportScheme();
            assertTrue(page("anna", "/browse/SUP-2").contains("<div id=\"smart-attachments-panel\" data-issue-key=\"SUP-2\">"));
            assertFalse(page("anna", "/browse/SUP-2").contains("license-inactive-resource"));
            // A user who cannot edit sees no panel while the issue has no attachments. The upload
            // below makes the panel appear for that user too.
            assertFalse(page("ivan", "/browse/SUP-2").contains("smart-attachments-panel"));
            attach(host, "anna", "SUP-2", "note.txt", "a note");
            assertTrue(page("ivan", "/browse/SUP-2").contains("smart-attachments-panel"));
            // DEV-1 belongs to a project without a scheme, so no panel is shown there.
            assertFalse(page("ivan", "/browse/DEV-1").contains("smart-attachments-panel"));
        } finally {
            // Clearing the licence here keeps the other tests of the class running without one.
            host.getPlugin(SmartAttachmentsHost.KEY).getLicenseManager().setLicense(null);
        }
    }
}
