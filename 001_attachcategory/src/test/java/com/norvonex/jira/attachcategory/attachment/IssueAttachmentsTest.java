/*
 * Runs end-to-end checks of categorised attachments on issues. The host is started once, a
 * three-category scheme is put on project 10000 (SUP), and a licence is set. An upload is first
 * announced through POST /attachments with its name and category, then sent through Jira's attach
 * endpoint; files that were not announced land in the basic category. Helpers read attachments
 * back through the host's Attachments component and render the panel's REST answer as a short
 * string for comparison. SUP-1 and SUP-2 are shared across tests, so tests that need an empty
 * start create their own issue through newIssue.
 */
package com.norvonex.jira.attachcategory.attachment;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.REST;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.attach;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;
import standin.jira.Attachments;
import standin.jira.ChangeHistory;
import standin.jira.Comments;
import standin.jira.HostActivityService;

public class IssueAttachmentsTest {
    /**
     * Gives every category an access-restrictions object whose users, groups, project roles and
     * fields lists are all empty.
     */
    private static final String NO_RESTRICTIONS = "\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}";
    private static JiraHost host;
    /**
     * The server assigns these category ids. They are read from the scheme's answer in the order
     * the categories were sent.
     */
    private static int general;
    private static int contracts;
    private static int invoices;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
        // The created scheme comes back under "entity", with its categories in the same order as
        // the request: General, Contracts, Invoices.
        JsonArray categories = call(host, "lena", "POST", "/scheme", "{\"name\":\"Support\",\"projectId\":10000,\"thumbnailSize\":200,\"formFieldType\":1,\"categories\":["
                + "{\"name\":\"General\",\"basic\":true,\"issueTypes\":[]," + NO_RESTRICTIONS + "},"
                + "{\"name\":\"Contracts\",\"issueTypes\":[]," + NO_RESTRICTIONS + "},"
                + "{\"name\":\"Invoices\",\"issueTypes\":[]," + NO_RESTRICTIONS + "}]}")
                .getAsJsonObject().getAsJsonObject("entity").getAsJsonArray("categories");
        general = categories.get(0).getAsJsonObject().get("id").getAsInt();
        contracts = categories.get(1).getAsJsonObject().get("id").getAsInt();
        invoices = categories.get(2).getAsJsonObject().get("id").getAsInt();
        // The licence is set after the scheme exists; the first test removes it for a moment and
        // puts it back.
        SmartAttachmentsHost.license(host);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    private static Attachments attachments() {
        return host.getComponent(Attachments.class);
    }

    /**
     * Scans every attachment of the issue, so the last match wins and -1 means no file of that
     * name. Tests use the -1 to assert deletions. With two revisions both named spec.txt, the one
     * later in the list is returned.
     */
    private static long id(String issueKey, String fileName) {
        long id = -1;
        for (Attachment attachment : attachments().getAttachments(host.getIssues().getIssueObject(issueKey))) {
            id = attachment.getFilename().equals(fileName) ? attachment.getId() : id;
        }
        return id;
    }

    /**
     * Turns attachment ids into file names joined by ","; an empty array gives "".
     */
    private static String names(JsonArray ids) {
        List<String> names = new ArrayList<>();
        for (JsonElement id : ids) {
            names.add(attachments().getAttachment(id.getAsLong()).getFilename());
        }
        return String.join(",", names);
    }

    /* "Category(file,file Document[revision,revision])" for each category of the issue's panel, in the user's order */
    private static String panel(String user, String issueKey) throws Exception {
        StringBuilder shown = new StringBuilder();
        for (JsonElement element : call(host, user, "GET", "/attachments?issueKey=" + issueKey, null).getAsJsonObject().getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            // Example: General holding memo.txt and a document "Specification" with two revisions
            // gives "General(memo.txt Specification[spec.txt,spec.txt]) ". A category holding only
            // a document starts with "General( ", and an empty category gives "Contracts() ".
            shown.append(category.get("name").getAsString()).append('(').append(names(category.getAsJsonArray("attachmentIds")));
            for (JsonElement document : category.getAsJsonArray("documents")) {
                shown.append(' ').append(document.getAsJsonObject().get("name").getAsString())
                        .append(names(document.getAsJsonObject().getAsJsonArray("attachmentIds")).isEmpty() ? "" : "[" + names(document.getAsJsonObject().getAsJsonArray("attachmentIds")) + "]");
            }
            shown.append(") ");
        }
        return shown.toString().trim();
    }

    private static String zipEntries(String path) throws Exception {
        // Fetches the zip as raw bytes, authenticated as anna with Basic credentials.
        HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna:anna".getBytes())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName() + "=" + new String(in.readAllBytes()));
            }
        }
        // Entries are sorted so the result does not depend on the order the zip was written in.
        java.util.Collections.sort(entries);
        return String.join(" ", entries);
    }

    /**
     * Creates a fresh Task in SUP through Jira's REST API and returns its key. A test using it
     * starts with an empty panel, whatever SUP-1 and SUP-2 hold.
     */
    private static String newIssue(String summary) throws Exception {
        return com.google.gson.JsonParser.parseString(send(host, "anna", "POST", "/rest/api/2/issue", "{\"fields\":{\"project\":{\"key\":\"SUP\"},"
                + "\"issuetype\":{\"name\":\"Task\"},\"summary\":\"" + summary + "\",\"customfield_10000\":\"4950002222\"}}").body())
                .getAsJsonObject().get("key").getAsString();
    }

    @Test
    public void thePanelDataNeedsALicenceAndFollowsTheUsersSettings() throws Exception {
        // Without a licence, all three panel-data endpoints answer 204 with no body. The finally
        // block restores the licence even if an assert fails.
        host.getPlugin(SmartAttachmentsHost.KEY).getLicenseManager().setLicense(null);
        try {
            assertEquals(204, send(host, "anna", "GET", REST + "/attachments?issueKey=SUP-1", null).statusCode());
            assertEquals(204, send(host, "anna", "GET", REST + "/attachments/category/issue?issueId=10000", null).statusCode());
            assertEquals(204, send(host, "anna", "GET", REST + "/attachments/category/project?projectId=10000&issueTypeId=1", null).statusCode());
        } finally {
            SmartAttachmentsHost.license(host);
        }
        assertEquals("General() Contracts() Invoices()", panel("lena", "SUP-1"));
        // The ids are repeated to give the new order Invoices, General, Contracts. The settings
        // call then marks Contracts as collapsed. Both changes apply only to this user; the next
        // asserts show the other user keeps the default order.
        call(host, "lena", "POST", "/attachments/reorder", "key=SUP&ids=" + invoices + "&ids=" + general + "&ids=" + contracts);
        call(host, "lena", "POST", "/attachments/settings", form("projectKey", "SUP", "id", String.valueOf(contracts), "value", "true"));
        assertEquals("Invoices() General() Contracts()", panel("lena", "SUP-1"));
        assertEquals("General() Contracts() Invoices()", panel("anna", "SUP-1"));
        JsonObject extra = call(host, "lena", "GET", "/attachments?issueKey=SUP-1&extraAttributes=true", null).getAsJsonObject();
        assertEquals("[" + contracts + "]", extra.get("collapsedCategories").toString());

        // Enabling the option for the project makes showFD true for this user. The empty POST to
        // /attachments/fd turns it off again.
        call(host, "lena", "POST", "/project/enable-fd", form("projectKey", "SUP", "enable", "true"));
        assertTrue(call(host, "lena", "GET", "/attachments?issueKey=SUP-1&extraAttributes=true", null).getAsJsonObject().get("showFD").getAsBoolean());
        call(host, "lena", "POST", "/attachments/fd", "");
        assertEquals(false, call(host, "lena", "GET", "/attachments?issueKey=SUP-1&extraAttributes=true", null).getAsJsonObject().get("showFD").getAsBoolean());

        JsonObject forms = call(host, "anna", "GET", "/attachments/category/project?projectId=10000&issueTypeId=1", null).getAsJsonObject();
        assertEquals(3, forms.getAsJsonArray("categories").size());
        // The issue-based lookup for issue 10000 must answer the same JSON as the lookup by
        // project and issue type.
        assertEquals(forms, call(host, "anna", "GET", "/attachments/category/issue?issueId=10000", null));
    }

    @Test
    public void uploadsLandInTheirCategoriesAlsoWhenTheIssueIsCreated() throws Exception {
        // contract.txt and invoice.txt are announced; note.txt is not, so it falls into General.
        call(host, "anna", "POST", "/attachments", form("issueKey", "SUP-1", "tempAttachments",
                "[{\"name\":\"contract.txt\",\"categoryId\":" + contracts + ",\"parentId\":0},{\"name\":\"invoice.txt\",\"categoryId\":" + invoices + "}]"));
        attach(host, "anna", "SUP-1", "contract.txt", "the contract", "invoice.txt", "the invoice", "note.txt", "a note");
        assertEquals("General(note.txt) Contracts(contract.txt) Invoices(invoice.txt)", panel("anna", "SUP-1"));

        // In the create dialog the issue does not exist yet, so the announcement is cached under
        // project, issue type and summary. The multipart create below is then matched to it and
        // files offer.txt under Contracts.
        call(host, "anna", "POST", "/attachments/cache", form("pid", "10000", "issueTypeId", "1", "summary", "New client",
                "tempAttachments", "[{\"name\":\"offer.txt\",\"categoryId\":" + contracts + "}]"));
        String key = com.google.gson.JsonParser.parseString(SmartAttachmentsHost.createIssue(host, "anna",
                "{\"fields\":{\"project\":{\"key\":\"SUP\"},\"issuetype\":{\"name\":\"Task\"},\"summary\":\"New client\",\"customfield_10000\":\"4950001111\"}}",
                "offer.txt", "our offer").body()).getAsJsonObject().get("key").getAsString();
        assertEquals("General() Contracts(offer.txt) Invoices()", panel("anna", key));

        call(host, "anna", "POST", "/attachments", form("issueKey", "SUP-1", "tempAttachments", "[{\"name\":\"later.txt\",\"categoryId\":" + contracts + "}]"));
        // The reset drops the pending announcement of later.txt, so the upload that follows lands
        // in General instead of Contracts.
        call(host, "anna", "GET", "/attachments/reset", null);
        attach(host, "anna", "SUP-1", "later.txt", "after the reset");
        assertEquals("General(note.txt,later.txt) Contracts(contract.txt) Invoices(invoice.txt)", panel("anna", "SUP-1"));
    }

    @Test
    public void attachmentsAreMovedRenamedWithTheirWikiLinksAndRemoved() throws Exception {
        attach(host, "anna", "SUP-2", "draft.txt", "a draft", "old.txt", "old");
        // A comment and the description refer to draft.txt with wiki markup, so the rename can be
        // checked to rewrite both.
        host.getComponent(Comments.class).create(host.getIssues().getIssueObject("SUP-2"), host.getUsers().getUserByName("anna"), "See !draft.txt! and [^draft.txt]", false);
        assertEquals(204, send(host, "anna", "PUT", "/rest/api/2/issue/SUP-2", "{\"fields\":{\"description\":\"Attached [^draft.txt]\"}}").statusCode());
        long draft = id("SUP-2", "draft.txt");

        call(host, "anna", "POST", "/attachments/move", form("issueKey", "SUP-2", "toCatId", String.valueOf(invoices), "attachments", String.valueOf(draft)));
        call(host, "anna", "POST", "/attachments/rename", form("issueKey", "SUP-2", "id", String.valueOf(draft), "catId", String.valueOf(invoices), "name", "final.txt"));
        assertEquals("General(old.txt) Contracts() Invoices(final.txt)", panel("anna", "SUP-2"));
        assertEquals("Attached [^final.txt]", host.getIssues().getIssueObject("SUP-2").getDescription());
        assertEquals("See !final.txt! and [^final.txt]", host.getComponent(Comments.class).getComments(host.getIssues().getIssueObject("SUP-2")).get(0).getBody());
        // The rename is also recorded as the newest activity entry and as the last change group of
        // the issue's history, whose first item is "draft.txt>final.txt".
        assertEquals("Anna Operator renamed an attachment of SUP-2", host.getComponent(HostActivityService.class).getActivities().get(0).getTitle().get().toString());
        List<org.ofbiz.core.entity.GenericValue> history = host.getComponent(ChangeHistory.class).getChangeGroups(host.getIssues().getIssueObject("SUP-2").getId());
        assertEquals("draft.txt>final.txt", host.getComponent(ChangeHistory.class).getChangeItems(history.get(history.size() - 1).getLong("id")).stream()
                .map(item -> item.getString("oldstring") + ">" + item.getString("newstring")).findFirst().get());

        // Removing deletes the attachment from the issue itself, not only from its category; id
        // then answers -1.
        call(host, "anna", "POST", "/attachments/remove", form("issueKey", "SUP-2", "ids", String.valueOf(id("SUP-2", "old.txt"))));
        assertEquals("General() Contracts() Invoices(final.txt)", panel("anna", "SUP-2"));
        assertEquals(-1, id("SUP-2", "old.txt"));
    }

    /**
     * Keeps the sourceCategoryIds parameter of each issue event that carries one, e.g. a map from
     * attachment id to the category it left.
     */
    public static class Moves {
        final List<Object> sources = new java.util.concurrent.CopyOnWriteArrayList<>();

        @com.atlassian.event.api.EventListener
        public void onIssueEvent(com.atlassian.jira.event.issue.IssueEvent event) {
            if (event.getParams().containsKey("sourceCategoryIds")) {
                sources.add(event.getParams().get("sourceCategoryIds"));
            }
        }
    }

    @Test
    public void theMoveEventNamesTheCategoryTheFileCameFrom() throws Exception {
        String key = newIssue("Moved");
        call(host, "anna", "POST", "/attachments", form("issueKey", key, "tempAttachments", "[{\"name\":\"deal.txt\",\"categoryId\":" + contracts + "}]"));
        attach(host, "anna", key, "deal.txt", "the deal");
        // Moving fires no event until a type is chosen for it, so type 10001 is set first.
        assertEquals(200, send(host, "admin", "POST", "/secure/SmartAttachmentsEvents.jspa", form("attachmentMovedEventTypeId", "10001")).statusCode());
        Moves moves = new Moves();
        host.getEventPublisher().register(moves);
        call(host, "anna", "POST", "/attachments/move", form("issueKey", key, "toCatId", String.valueOf(invoices), "attachments", String.valueOf(id(key, "deal.txt"))));
        host.getEventPublisher().unregister(moves);
        // The file moved out of Contracts, so the expected value is "[{<attachment id>=<Contracts
        // id>}]".
        assertEquals("[{" + id(key, "deal.txt") + "=" + contracts + "}]", moves.sources.toString());
        assertEquals("General() Contracts() Invoices(deal.txt)", panel("anna", key));
    }

    @Test
    public void categoriesAndSelectionsAreDownloadedAndArchivedAsZips() throws Exception {
        String key = newIssue("Zips");
        call(host, "anna", "POST", "/attachments", form("issueKey", key, "tempAttachments", "[{\"name\":\"a.txt\",\"categoryId\":" + contracts + "}]"));
        attach(host, "anna", key, "a.txt", "AAA", "b.txt", "BBB");
        // Only a.txt was announced into Contracts, so the category zip holds just that file, while
        // the bulk zip holds both selected files.
        assertEquals("a.txt=AAA", zipEntries("/attachments/download-cat?issueKey=" + key + "&catId=" + contracts));
        assertEquals("a.txt=AAA b.txt=BBB", zipEntries("/attachments/download-bulk?issueKey=" + key + "&ids=" + id(key, "a.txt") + "&ids=" + id(key, "b.txt")));

        // Archiving takes the two files out of the panel and files bundle.zip under Invoices.
        // Inside the archive, each entry sits in a folder named after the category the file came
        // from.
        call(host, "anna", "POST", "/attachments/archive", form("issueKey", key, "ids", String.valueOf(id(key, "a.txt")),
                "ids", String.valueOf(id(key, "b.txt")), "cat", String.valueOf(invoices), "name", "bundle"));
        assertEquals("General() Contracts() Invoices(bundle.zip)", panel("anna", key));
        assertEquals("Contracts/a.txt=AAA General/b.txt=BBB", zipOf(id(key, "bundle.zip")));
    }

    /**
     * Reads the stored zip file straight from the host's attachment store rather than over HTTP.
     */
    private static String zipOf(long attachmentId) throws Exception {
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(attachments().getFile(attachments().getAttachment(attachmentId))))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName() + "=" + new String(in.readAllBytes()));
            }
        }
        java.util.Collections.sort(entries);
        return String.join(" ", entries);
    }

    @Test
    public void documentsCollectRevisions() throws Exception {
        String key = newIssue("Documents");
        attach(host, "boris", key, "spec.txt", "v1", "memo.txt", "memo");
        long spec = id(key, "spec.txt");
        // Turns spec.txt into a document named "Specification". A later upload with the same file
        // name then becomes a second revision of it, not a loose file.
        call(host, "boris", "POST", "/attachments/version", form("issueKey", key, "catId", String.valueOf(general), "parent", String.valueOf(spec),
                "name", "Specification", "attachments", "spec.txt"));
        attach(host, "boris", key, "spec.txt", "v2");
        assertTrue(panel("boris", key), panel("boris", key).startsWith("General(memo.txt Specification[spec.txt,spec.txt])"));
        JsonObject document = call(host, "boris", "GET", "/attachments?issueKey=" + key + "", null).getAsJsonObject().getAsJsonArray("categories")
                .get(0).getAsJsonObject().getAsJsonArray("documents").get(0).getAsJsonObject();
        int documentId = document.get("id").getAsInt();
        assertEquals("spec.txt=v1 spec.txt=v2", zipEntries("/attachments/download-doc?issueKey=" + key + "&catId=" + general + "&docId=" + documentId));

        // Renames the document itself, addressed by documentId rather than an attachment id.
        call(host, "boris", "POST", "/attachments/rename", form("issueKey", key, "catId", String.valueOf(general), "documentId", String.valueOf(documentId), "name", "Spec"));
        long memo = id(key, "memo.txt");
        // Adds the loose memo.txt to the document as a revision, with a comment. memo.txt then no
        // longer appears as a loose file, which is why General's part before the document is
        // empty.
        call(host, "boris", "POST", "/attachments/revision-comment", form("attachmentId", String.valueOf(memo), "commentContent", "memo is now part of the spec",
                "catId", String.valueOf(general), "parent", String.valueOf(spec), "documentId", String.valueOf(documentId)));
        assertTrue(panel("boris", key), panel("boris", key).startsWith("General( Spec[spec.txt,spec.txt,memo.txt])"));
        assertEquals("memo is now part of the spec", call(host, "boris", "GET", "/comment?attachId=" + memo, null).getAsJsonObject()
                .getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());

        attach(host, "boris", key, "memo.txt", "memo, edited");
        // With isReplace true, the newly uploaded memo.txt takes the old one's place in the
        // document. The panel stays the same while the stored content becomes the edited text.
        assertEquals(200, send(host, "boris", "POST", REST + "/attachments/goedit-integration/replace-move", form("oldAttachId", String.valueOf(memo),
                "oldAttachName", "memo.txt", "oldAttachCategoryId", String.valueOf(general), "isReplace", "true", "documentId", String.valueOf(documentId),
                "issueKey", key)).statusCode());
        assertTrue(panel("boris", key), panel("boris", key).startsWith("General( Spec[spec.txt,spec.txt,memo.txt])"));
        assertEquals("memo, edited", new String(java.nio.file.Files.readAllBytes(attachments().getFile(attachments().getAttachment(id(key, "memo.txt"))).toPath())));

        // Removing the document's parent attachment removes the whole document: every spec.txt and
        // memo.txt revision goes.
        call(host, "lena", "POST", "/attachments/remove", form("issueKey", key, "ids", String.valueOf(spec)));
        assertEquals(-1, id(key, "spec.txt"));
        assertEquals(-1, id(key, "memo.txt"));
    }

    @Test
    public void whoMayNotEditIsRefused() throws Exception {
        String key = newIssue("Permissions");
        attach(host, "anna", key, "keep.txt", "keep");
        long keep = id(key, "keep.txt");
        // The first user here may not edit the issue, so announcing, moving and renaming are all
        // refused with 403. The second user is refused removal, and the panel is left as it was.
        assertEquals(403, send(host, "ivan", "POST", REST + "/attachments", form("issueKey", key, "tempAttachments", "[{\"name\":\"x.txt\",\"categoryId\":" + contracts + "}]")).statusCode());
        assertEquals(403, send(host, "ivan", "POST", REST + "/attachments/move", form("issueKey", key, "toCatId", String.valueOf(contracts), "attachments", String.valueOf(keep))).statusCode());
        assertEquals(403, send(host, "ivan", "POST", REST + "/attachments/rename", form("issueKey", key, "id", String.valueOf(keep), "catId", String.valueOf(general), "name", "x.txt")).statusCode());
        assertEquals(403, send(host, "boris", "POST", REST + "/attachments/remove", form("issueKey", key, "ids", String.valueOf(keep))).statusCode());
        assertEquals("General(keep.txt) Contracts() Invoices()", panel("anna", key));
    }

    @Test
    public void formPostsWithoutTheXsrfHeaderAreRefused() throws Exception {
        String key = newIssue("Cross-site");
        attach(host, "anna", key, "keep.txt", "keep");
        long keep = id(key, "keep.txt");
        // The same form posts that succeed through send are refused with 403 when the
        // X-Atlassian-Token header is missing. No file is removed and no comment thread is
        // created.
        for (String[] request : new String[][]{{"/attachments/remove", form("issueKey", key, "ids", String.valueOf(keep))},
                {"/comment/thread", form("attachId", String.valueOf(keep), "content", "Not mine")}}) {
            assertEquals(request[0], 403, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + request[0]))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("lena:lena".getBytes()))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(request[1])).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
        }
        assertEquals("General(keep.txt) Contracts() Invoices()", panel("anna", key));
        assertEquals("[]", call(host, "lena", "GET", "/comment?attachId=" + keep, null).getAsJsonObject().getAsJsonArray("comments").toString());
    }
}
