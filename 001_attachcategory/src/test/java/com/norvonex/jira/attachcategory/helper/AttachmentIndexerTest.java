/*
 * Checks that the "attachment" issue property is written only after SmartAttachmentsHost.license
 * has run, both by renaming an attachment and by reindexing the whole project. The host is started
 * once, given a scheme for project 10000 with a single basic category, and shared by the test. The
 * test reads the property directly from the IssueProperties component instead of going through
 * REST. Order matters: the first rename runs before the licence and must leave no property behind.
 */
package com.norvonex.jira.attachcategory.helper;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.REST;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.attach;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;
import standin.jira.IssueProperties;

public class AttachmentIndexerTest {
    /**
     * Shared by every test in the class; startHost creates it and stopHost stops it.
     */
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
        // Runs as lena and creates one scheme for project 10000 with a single unrestricted basic
        // category, General.
        call(host, "lena", "POST", "/scheme", "{\"name\":\"Support\",\"projectId\":10000,\"thumbnailSize\":200,\"formFieldType\":1,\"categories\":["
                + "{\"name\":\"General\",\"basic\":true,\"issueTypes\":[],\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}}]}");
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    private static String property(String issueKey) {
        // Returns null when the issue has no "attachment" property, and the test reads null as
        // "nothing was written".
        return host.getComponent(IssueProperties.class).getProperty(host.getIssues().getIssueObject(issueKey).getId(), "attachment");
    }

    @Test
    public void aRenameAndAFullReindexWriteTheAttachmentPropertyOnlyWithALicence() throws Exception {
        attach(host, "anna", "SUP-1", "a.txt", "a");
        attach(host, "boris", "SUP-2", "b.txt", "b");
        // This rename runs before the licence exists, so the assertion below expects it to write
        // nothing.
        call(host, "anna", "POST", "/attachments/rename", form("issueKey", "SUP-1", "id", "10000", "catId", "1", "name", "first.txt"));
        assertNull(property("SUP-1"));

        SmartAttachmentsHost.license(host);
        call(host, "anna", "POST", "/attachments/rename", form("issueKey", "SUP-1", "id", "10000", "catId", "1", "name", "agreement.txt"));
        // The property holds the new name, the author as display name followed by user name, and
        // an empty document field.
        assertEquals("{\"name\":\"agreement.txt\",\"author\":\"Anna Operator anna\",\"document\":\"\"}", property("SUP-1"));

        // The reindex is refused with 403 for lena and accepted with 200 for admin.
        assertEquals(403, send(host, "lena", "POST", REST + "/project/index", "").statusCode());
        assertEquals(200, send(host, "admin", "POST", REST + "/project/index", "").statusCode());
        // The reindex finishes in the background, so this loop checks every 50 ms for up to 20 s
        // for SUP-2's property and then asserts once either way.
        long deadline = System.currentTimeMillis() + 20000;
        while (property("SUP-2") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // SUP-2 was never renamed, so its property can only have come from the reindex.
        assertEquals("{\"name\":\"b.txt\",\"author\":\"Boris Operator boris\",\"document\":\"\"}", property("SUP-2"));
        // After the run, the status reports indexing false and null counts; spaces are removed so
        // the JSON can be compared as a string.
        assertEquals("{\"indexed\":null,\"total\":null,\"indexing\":false}", call(host, "admin", "GET", "/project/index", null).toString().replace(" ", ""));
    }
}
