/*
 * Tests the endpoint that suggests groups, users, project roles and fields for a category's access
 * restrictions, against one host that all tests in the class share. The tests compare each
 * returned list as serialized JSON, so they pin the order of the entries and the order of the
 * fields within each entry, as well as which entries match.
 */
package com.norvonex.jira.attachcategory.search;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.REST;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

public class SearchResourceTest {
    /**
     * Started once in startHost and stopped once in stopHost, so every test in the class runs
     * against the same host state.
     */
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void aProjectAdministratorFindsGroupsUsersRolesAndFields() throws Exception {
        // The expected user's login "lena" has no "sup" in it; only its display name does, so this
        // assertion relies on matching against display names. Both groups begin with "sup".
        JsonObject options = call(host, "lena", "GET", "/search/restriction/options?projectId=10000&query=sup&limit=5", null).getAsJsonObject();
        assertEquals("[{\"name\":\"support\"},{\"name\":\"support-leads\"}]", options.get("groups").toString());
        assertEquals("[{\"key\":\"lena\",\"name\":\"lena\",\"displayName\":\"Lena Support Lead\"}]", options.get("users").toString());

        // Only the size is checked: limit=2 caps the users list at two, but the test does not fix
        // which two.
        JsonObject limited = call(host, "lena", "GET", "/search/restriction/options?projectId=10000&query=o&limit=2", null).getAsJsonObject();
        assertEquals(2, limited.getAsJsonArray("users").size());
        assertEquals("[{\"id\":10001,\"name\":\"Developers\"}]", call(host, "lena", "GET",
                "/search/restriction/options?projectId=10000&query=dev&limit=5", null).getAsJsonObject().get("projectRoles").toString());
        // Fields come back with a string id, while project roles come back with a numeric id.
        assertEquals("[{\"id\":\"reporter\",\"name\":\"Reporter\"}]", call(host, "lena", "GET",
                "/search/restriction/options?projectId=10000&query=repo&limit=5", null).getAsJsonObject().get("fields").toString());
    }

    @Test
    public void othersAreRefused() throws Exception {
        // The first call fails because of who the user is. The second call is made by the user who
        // passed above but omits projectId, so the check needs that parameter.
        assertEquals(403, send(host, "anna", "GET", REST + "/search/restriction/options?projectId=10000&query=a&limit=5", null).statusCode());
        assertEquals(403, send(host, "lena", "GET", REST + "/search/restriction/options?query=a&limit=5", null).statusCode());
    }
}
