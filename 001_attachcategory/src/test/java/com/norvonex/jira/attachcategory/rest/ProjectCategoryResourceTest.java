/*
 * Drives the /project endpoints that keep a category list and settings for each project, using
 * SUP, administered by lena, and DEV, administered by ivan. The main test runs in order on shared
 * state: it adds, renames and deletes categories, imports SUP's list into DEV, calls
 * SmartAttachmentsHost.license midway before changing settings and order, and finally checks the
 * user, group and role pickers. Category ids come back as the JSON text of a POST response and are
 * passed back as catId or ids. The second test only checks that anna, who is no administrator,
 * gets 403 from each guarded endpoint.
 */
package com.norvonex.jira.attachcategory.rest;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.REST;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

/* The per-project category configuration of the older version, served under /project. */
public class ProjectCategoryResourceTest {
    /**
     * Shared by both tests; startHost creates it and stopHost stops it.
     */
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
        // Before any test, each project's administrator posts disable=false for their own project,
        // lena for SUP and ivan for DEV.
        call(host, "lena", "POST", "/project/disable", form("projectKey", "SUP", "disable", "false"));
        call(host, "ivan", "POST", "/project/disable", form("projectKey", "DEV", "disable", "false"));
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /* "name[groups]" of each category of a project's configuration */
    private static String categories(String projectKey) throws Exception {
        StringBuilder shown = new StringBuilder();
        for (com.google.gson.JsonElement category : call(host, "lena", "GET", "/project/category?projectKey=" + projectKey, null)
                .getAsJsonObject().getAsJsonArray("categories")) {
            shown.append(category.getAsJsonObject().get("name").getAsString()).append(category.getAsJsonObject().get("groups")).append(' ');
        }
        return shown.toString().trim();
    }

    @Test
    public void theProjectConfigurationIsEditedImportedAndSearchedByItsAdministrators() throws Exception {
        // The response body is the new category's id, kept as JSON text for later catId
        // parameters.
        String id = call(host, "lena", "POST", "/project/category", form("projectKey", "SUP", "name", "Contracts", "groups", "support",
                "autoDistributionRuleType", "pattern", "autoDistributionRuleValue", "contract*")).toString();
        // Adding "contracts" in lower case is expected to return the same id as "Contracts", so no
        // second category is created.
        assertEquals(id, call(host, "lena", "POST", "/project/category", form("projectKey", "SUP", "name", "contracts")).toString());
        // Index 1 skips Uncategorized, which sits at position 0 in the list.
        assertEquals("{\"type\":\"pattern\",\"value\":\"contract*\"}", call(host, "lena", "GET", "/project/category?projectKey=SUP", null)
                .getAsJsonObject().getAsJsonArray("categories").get(1).getAsJsonObject().get("autoDistributionRule").toString());
        // The PUT replaces both the name and the groups, so "support" is gone afterwards.
        call(host, "lena", "PUT", "/project/category", form("projectKey", "SUP", "catId", id, "name", "Agreements", "groups", "support-leads"));
        assertEquals("Uncategorized[] Agreements[\"support-leads\"]", categories("SUP"));

        // Admin is offered SUP as an import source for DEV, while ivan gets an empty list and a
        // 403 on the import itself.
        assertEquals("\"SUP\"", call(host, "admin", "GET", "/project/projects?projectKey=DEV", null).getAsJsonArray().get(0)
                .getAsJsonObject().get("key").toString());
        assertEquals("[]", call(host, "ivan", "GET", "/project/projects?projectKey=DEV", null).toString());
        assertEquals(403, send(host, "ivan", "POST", REST + "/project/import", form("projectKey", "DEV", "newKey", "SUP")).statusCode());
        // The refused import must leave DEV with only its default category.
        assertEquals("Uncategorized[]", categories("DEV"));
        // Admin's import copies SUP's categories, with their groups, into DEV.
        call(host, "admin", "POST", "/project/import", form("projectKey", "DEV", "newKey", "SUP"));
        assertEquals("Uncategorized[] Agreements[\"support-leads\"]", categories("DEV"));

        // Deleting the category by id leaves only Uncategorized.
        call(host, "lena", "DELETE", "/project/category", form("projectKey", "SUP", "catId", id));
        assertEquals("Uncategorized[]", categories("SUP"));

        // the project settings: the app is enabled only with a licence
        assertEquals(false, call(host, "lena", "POST", "/project/disable", form("projectKey", "SUP", "disable", "false"))
                .getAsJsonObject().get("isProjectEnabled").getAsBoolean());
        // Before this call the settings answer reported the project as not enabled; after it, the
        // same request reports it as enabled.
        SmartAttachmentsHost.license(host);
        // Turning this option on makes the settings answer below report showFD as true.
        call(host, "lena", "POST", "/project/enable-fd", form("projectKey", "SUP", "enable", "true"));
        JsonObject enabled = call(host, "lena", "POST", "/project/disable", form("projectKey", "SUP", "disable", "false")).getAsJsonObject();
        assertEquals(true, enabled.get("isProjectEnabled").getAsBoolean());
        assertEquals(true, enabled.get("showFD").getAsBoolean());

        call(host, "lena", "POST", "/project/image-size", form("projectKey", "SUP", "size", "300"));
        call(host, "lena", "POST", "/project/form-field-type", form("projectKey", "SUP", "isDropZones", "false"));
        id = call(host, "lena", "POST", "/project/category", form("projectKey", "SUP", "name", "Invoices")).toString();
        // The ids are sent in their new order, Invoices first and then id 0, so Invoices moves to
        // the top.
        call(host, "lena", "POST", "/project/reorder", form("projectKey", "SUP", "ids", id, "ids", "0"));
        JsonObject config = call(host, "lena", "GET", "/project/category?projectKey=SUP", null).getAsJsonObject();
        // Packs the three settings into one JSON string so a single assertion checks them all.
        assertEquals("{\"disabled\":false,\"imageSize\":300,\"formDropZones\":false}",
                "{\"disabled\":" + config.get("disabled") + ",\"imageSize\":" + config.get("imageSize") + ",\"formDropZones\":" + config.get("formDropZones") + "}");
        assertEquals("Invoices", config.getAsJsonArray("categories").get(0).getAsJsonObject().get("name").getAsString());

        // The first call for anna answers true and the second false, so the help is reported only
        // once per user.
        assertEquals("true", send(host, "anna", "GET", REST + "/project/notification-help", null).body());
        assertEquals("false", send(host, "anna", "GET", REST + "/project/notification-help", null).body());

        // the restriction pickers
        assertEquals("{\"groups\":[{\"name\":\"support\"},{\"name\":\"support-leads\"}],\"users\":[{\"key\":\"lena\",\"name\":\"lena\",\"displayName\":\"Lena Support Lead\"}],\"roles\":[]}",
                call(host, "lena", "GET", "/project/usergrouprolesearch?projectKey=SUP&query=sup&limit=5", null).toString());
        // Invoices is removed first so that the selected-data answer reflects only the Private
        // category.
        call(host, "lena", "DELETE", "/project/category", form("projectKey", "SUP", "catId", id));
        // Private is restricted to user anna and role 10000, with no groups.
        call(host, "lena", "POST", "/project/category", form("projectKey", "SUP", "name", "Private", "users", "anna", "roles", "10000"));
        // The selected data resolves the user's name and display name and the role's name from the
        // raw ids.
        assertEquals("{\"groups\":[],\"users\":[{\"key\":\"anna\",\"name\":\"anna\",\"displayName\":\"Anna Operator\"}],\"roles\":[{\"id\":10000,\"name\":\"Administrators\"}]}",
                call(host, "lena", "GET", "/project/categories-selected-data?projectKey=SUP", null).toString());
    }

    @Test
    public void nonAdministratorsAreRefused() throws Exception {
        // Each row holds method, path and body; a null body is passed for GET requests.
        for (String[] request : new String[][]{{"POST", "/project/category", form("projectKey", "SUP", "name", "Mine")},
                {"PUT", "/project/category", form("projectKey", "SUP", "catId", "0", "name", "Mine")},
                {"DELETE", "/project/category", form("projectKey", "SUP", "catId", "0")},
                {"POST", "/project/import", form("projectKey", "SUP", "newKey", "DEV")},
                {"POST", "/project/disable", form("projectKey", "SUP", "disable", "true")},
                {"POST", "/project/image-size", form("projectKey", "SUP", "size", "100")},
                {"POST", "/project/index", ""},
                {"GET", "/project/projects?projectKey=SUP", null},
                {"GET", "/project/usergrouprolesearch?projectKey=SUP&query=a&limit=5", null}}) {
            // The path is the assertion message, so a failure names the endpoint that was not
            // refused.
            assertEquals(request[1], 403, send(host, "anna", request[0], REST + request[1], request[2]).statusCode());
        }
    }
}
