/*
 * Covers the life of an attachment category scheme over REST: create, read, update under a lock,
 * copy, assign to a project, detach projects and delete, plus the permission checks and the
 * rejection of invalid schemes. Schemes are built as JSON strings by scheme() from the category
 * constants. Update and delete both need the hash of a lock on "SCHEME_" plus the scheme id,
 * obtained through lock(). All tests share one host, so the counts asserted at the end of the
 * first test rely on the other tests leaving no schemes behind.
 */
package com.norvonex.jira.attachcategory.scheme;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.REST;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

public class SchemeResourceTest {
    /**
     * The four restriction lists, all empty; the plain categories below reuse this.
     */
    private static final String NO_RESTRICTIONS = "\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}";
    /**
     * The one basic category; the invalid-scheme test expects schemes without exactly one such
     * category to be refused.
     */
    private static final String GENERAL = "{\"name\":\"General\",\"basic\":true,\"issueTypes\":[]," + NO_RESTRICTIONS + "}";
    /**
     * A category restricted to issue type Task, user anna, group support-leads, role 10000 and
     * field assignee, with an auto-distribution pattern.
     */
    private static final String CONTRACTS = "{\"name\":\"Contracts\",\"issueTypes\":[{\"id\":1,\"name\":\"Task\"}],"
            + "\"accessRestrictions\":{\"users\":[{\"key\":\"anna\"}],\"groups\":[{\"name\":\"support-leads\"}],"
            + "\"projectRoles\":[{\"id\":10000}],\"fields\":[{\"id\":\"assignee\"}]},\"autoDistribution\":{\"matchType\":0,\"value\":\"contract*\"}}";
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /**
     * projectId is left out of the JSON when null, which the tests use for a scheme tied to no
     * project; categories are joined with commas inside the array.
     */
    private static String scheme(String name, String projectId, String... categories) {
        return "{\"name\":\"" + name + "\",\"thumbnailSize\":200,\"formFieldType\":1" + (projectId == null ? "" : ",\"projectId\":" + projectId)
                + ",\"categories\":[" + String.join(",", categories) + "]}";
    }

    /**
     * Takes the scheme lock for the user and returns its hash, which update and delete require.
     */
    private static int lock(String user, int schemeId) throws Exception {
        return call(host, user, "POST", "/lock/try", form("target", "SCHEME_" + schemeId, "reason", "update_scheme"))
                .getAsJsonObject().getAsJsonObject("lockInfo").get("hash").getAsInt();
    }

    @Test
    public void aSchemeIsCreatedReadUpdatedCopiedAssignedAndDeleted() throws Exception {
        JsonObject created = call(host, "lena", "POST", "/scheme", scheme("Support documents", "10000", GENERAL, CONTRACTS))
                .getAsJsonObject().getAsJsonObject("entity");
        int id = created.get("id").getAsInt();
        // Read back as anna, the restrictions come back resolved: users with name and display
        // name, roles and fields with their names.
        JsonObject contracts = call(host, "anna", "GET", "/scheme?schemeId=" + id, null).getAsJsonObject()
                .getAsJsonObject("entity").getAsJsonArray("categories").get(1).getAsJsonObject();
        assertEquals("[{\"key\":\"anna\",\"name\":\"anna\",\"displayName\":\"Anna Operator\"}]", contracts.getAsJsonObject("accessRestrictions").get("users").toString());
        assertEquals("[{\"id\":10000,\"name\":\"Administrators\"}]", contracts.getAsJsonObject("accessRestrictions").get("projectRoles").toString());
        assertEquals("[{\"id\":\"assignee\",\"name\":\"Assignee\"}]", contracts.getAsJsonObject("accessRestrictions").get("fields").toString());
        assertEquals("[{\"id\":1,\"name\":\"Task\"}]", contracts.get("issueTypes").toString());
        assertEquals("{\"matchType\":0,\"value\":\"contract*\"}", contracts.get("autoDistribution").toString());
        assertTrue(call(host, "anna", "GET", "/scheme/list", null).toString().contains("\"projects\":[{\"id\":10000,\"key\":\"SUP\",\"name\":\"Support\"}]"));
        // Finding "SUPPORT documents" matches the stored "Support documents", so the name search
        // ignores case.
        assertEquals(1, call(host, "anna", "GET", "/scheme/find?name=SUPPORT%20documents", null).getAsJsonObject().get("total").getAsInt());
        assertEquals(1, call(host, "anna", "GET", "/scheme/select", null).getAsJsonArray().size());

        int hash = lock("lena", id);
        // The PUT body wraps the entity with the lock hash; General keeps its existing category
        // id, so it is updated rather than recreated, while Contracts is left out and Invoices is
        // new.
        JsonObject updated = call(host, "lena", "PUT", "/scheme", "{\"hash\":" + hash + ",\"entity\":{\"id\":" + id
                + ",\"name\":\"Support files\",\"thumbnailSize\":300,\"formFieldType\":0,\"jiraProjectIds\":[10000],\"categories\":["
                + GENERAL.replace("{\"name\"", "{\"id\":" + created.getAsJsonArray("categories").get(0).getAsJsonObject().get("id") + ",\"name\"")
                + ",{\"name\":\"Invoices\",\"issueTypes\":[]," + NO_RESTRICTIONS + "}]}}").getAsJsonObject().getAsJsonObject("entity");
        assertEquals("Support files", updated.get("name").getAsString());
        // The list now shows only the two categories sent in the update, in the order sent.
        assertEquals("[\"General\",\"Invoices\"]", call(host, "anna", "GET", "/scheme/list", null).getAsJsonArray().get(0).getAsJsonObject().get("categories").toString());
        call(host, "lena", "POST", "/lock/release", form("hash", String.valueOf(hash)));

        // Admin copies the scheme under a new name, and the response carries the copy's id.
        int copy = call(host, "admin", "POST", "/scheme/copy", form("schemeId", String.valueOf(id), "schemeName", "DEV files"))
                .getAsJsonObject().getAsJsonObject("entity").get("id").getAsInt();
        // ivan may assign the copy to project 10001, after which both projects are counted as
        // consumed.
        assertEquals("true", call(host, "ivan", "PUT", "/scheme/project", form("schemeId", String.valueOf(copy), "jiraProjectId", "10001"))
                .getAsJsonObject().get("entity").toString());
        assertEquals("DEV files", call(host, "ivan", "GET", "/scheme/project?projectId=10001", null).getAsJsonObject()
                .getAsJsonObject("entity").get("name").getAsString());
        assertEquals("[10000,10001]", call(host, "anna", "GET", "/scheme/projects/consumed", null).getAsJsonObject().get("entity").toString());
        // Sends a raw form body; the answer lists 10001 as detached, and afterwards only 10000 is
        // consumed.
        JsonObject replaced = call(host, "admin", "PUT", "/scheme/projects", "schemeId=" + copy).getAsJsonObject().getAsJsonObject("entity");
        assertEquals("[10001]", replaced.get("disassociatedProjectIds").toString());
        assertEquals("[10000]", call(host, "anna", "GET", "/scheme/projects/consumed", null).getAsJsonObject().get("entity").toString());

        // The lock is taken inline by admin, and its hash is passed alongside the scheme id to the
        // delete.
        call(host, "admin", "DELETE", "/scheme", form("hash", String.valueOf(lock("admin", copy)), "schemeId", String.valueOf(copy)));
        // Only the first scheme remains, because the other tests must leave no rows.
        assertEquals(1, call(host, "anna", "GET", "/scheme/list", null).getAsJsonArray().size());
    }

    @Test
    public void onlyAdministratorsChangeSchemes() throws Exception {
        // A refusal comes back as a JSON body, compared here as an exact string.
        String restricted = "{\"status\":403,\"message\":\"You do not have permission to do this\"}";
        assertEquals(restricted, call(host, "anna", "POST", "/scheme", scheme("Mine", "10000", GENERAL)).toString());
        // ivan is refused as well as anna when creating a scheme for project 10000.
        assertEquals(restricted, call(host, "ivan", "POST", "/scheme", scheme("Mine", "10000", GENERAL)).toString());
        // lena is refused both a scheme with no project and a copy.
        assertEquals(restricted, call(host, "lena", "POST", "/scheme", scheme("Global", null, GENERAL)).toString());
        assertEquals(restricted, call(host, "lena", "POST", "/scheme/copy", form("schemeId", "1", "schemeName", "Copy")).toString());
        // No scheme named "Mine" may have been stored by the refused requests.
        assertEquals(0, call(host, "anna", "GET", "/scheme/find?name=mine", null).getAsJsonObject().get("total").getAsInt());
    }

    @Test
    public void anInvalidSchemeIsRefusedAndLeavesNoRows() throws Exception {
        // A category that is not basic.
        String other = "{\"name\":\"Other\",\"issueTypes\":[]," + NO_RESTRICTIONS + "}";
        // A scheme whose only category is not basic is refused with 500.
        assertEquals(500, send(host, "admin", "POST", REST + "/scheme", scheme("Broken", null, other)).statusCode());
        // Two basic categories in one scheme are also refused.
        assertEquals(500, send(host, "admin", "POST", REST + "/scheme", scheme("Broken", null, GENERAL, GENERAL.replace("General", "Main"))).statusCode());
        // the second category breaks a unique key after the scheme row was written: the transaction rolls it back
        assertEquals(500, send(host, "admin", "POST", REST + "/scheme", scheme("Broken", null, GENERAL, other, other)).statusCode());
        // No "Broken" scheme may remain after any of the three refusals.
        assertEquals(0, call(host, "anna", "GET", "/scheme/find?name=broken", null).getAsJsonObject().get("total").getAsInt());
    }
}
