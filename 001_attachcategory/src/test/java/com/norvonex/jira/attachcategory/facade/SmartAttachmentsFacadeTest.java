/*
 * Exercises the plug-in's facade service the way another plug-in would, fetching it from an
 * embedded host, and checks its results against the REST panel that users see. Setup starts and
 * licenses the host, then creates a Support scheme for project 10000. That scheme has a default
 * General category, Contracts, Invoices, and a Board category limited to one user, and setup keeps
 * the ids of the first three. Helpers create issues with uploads, find attachments by file name,
 * and render an issue's categories as a compact string, either from the facade or from REST. The
 * tests compare these whole strings. They cover scheme create, update, copy and delete, category
 * assignment, documents and revisions, pending uploads, and zip archiving and renaming, with each
 * test on its own issue.
 */
package com.norvonex.jira.attachcategory.facade;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.attach;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;
import com.norvonex.jira.attachcategory.facade.entity.config.CategoryConfig;
import com.norvonex.jira.attachcategory.facade.entity.config.Scheme;
import com.norvonex.jira.attachcategory.facade.entity.issue.AttachmentCategory;
import com.norvonex.jira.attachcategory.facade.entity.issue.Document;
import com.norvonex.jira.attachcategory.facade.entity.issue.TempAttachment;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;
import standin.jira.Attachments;

/* Another plug-in's view of Smart Attachments: the facade it gets from the host as an exported service (notes 001-rest §1f). */
public class SmartAttachmentsFacadeTest {
    /**
     * A category with all four restriction lists empty, so anyone may see it.
     */
    private static final String NO_RESTRICTIONS = "\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}";
    private static JiraHost host;
    /**
     * Looked up once from the host's components and shared by every test.
     */
    private static SmartAttachmentsFacade facade;
    private static int general;
    private static int contracts;
    private static int invoices;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
        SmartAttachmentsHost.license(host);
        facade = host.getComponent(SmartAttachmentsFacade.class);
        // SUP's scheme as its lead sets it up; "Board" is only for admin
        JsonObject scheme = call(host, "lena", "POST", "/scheme", "{\"name\":\"Support\",\"projectId\":10000,\"thumbnailSize\":200,\"formFieldType\":1,\"categories\":["
                + "{\"name\":\"General\",\"basic\":true,\"issueTypes\":[]," + NO_RESTRICTIONS + "},"
                + "{\"name\":\"Contracts\",\"issueTypes\":[]," + NO_RESTRICTIONS + "},"
                + "{\"name\":\"Invoices\",\"issueTypes\":[]," + NO_RESTRICTIONS + "},"
                + "{\"name\":\"Board\",\"issueTypes\":[],\"accessRestrictions\":{\"users\":[{\"key\":\"admin\"}],\"groups\":[],\"projectRoles\":[],\"fields\":[]}}]}")
                .getAsJsonObject().getAsJsonObject("entity");
        // The ids are taken by position, relying on the response keeping the request order.
        // Board's id is not kept because the tests only meet Board in rendered output.
        general = scheme.getAsJsonArray("categories").get(0).getAsJsonObject().get("id").getAsInt();
        contracts = scheme.getAsJsonArray("categories").get(1).getAsJsonObject().get("id").getAsInt();
        invoices = scheme.getAsJsonArray("categories").get(2).getAsJsonObject().get("id").getAsInt();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    private static ApplicationUser user(String name) {
        return host.getUsers().getUserByName(name);
    }

    private static Issue issue(String key) {
        return host.getIssues().getIssueObject(key);
    }

    /**
     * Scans every attachment and keeps the last one with the given name, so with duplicate names
     * the last listed wins. Returns null when no attachment matches.
     */
    private static Attachment attachment(String issueKey, String fileName) {
        Attachment found = null;
        for (Attachment attachment : host.getComponent(Attachments.class).getAttachments(issue(issueKey))) {
            found = attachment.getFilename().equals(fileName) ? attachment : found;
        }
        return found;
    }

    private static String newIssue(String summary, String... namesAndContents) throws Exception {
        // Creates a Task in SUP through Jira's own REST API and returns the new key. Any name and
        // content pairs that follow are attached in one call, which must answer 200. These uploads
        // have no pending category, so they land in the default category, as the first assertion
        // of the category test shows.
        String key = JsonParser.parseString(send(host, "anna", "POST", "/rest/api/2/issue", "{\"fields\":{\"project\":{\"key\":\"SUP\"},"
                + "\"issuetype\":{\"name\":\"Task\"},\"summary\":\"" + summary + "\",\"customfield_10000\":\"4950003333\"}}").body())
                .getAsJsonObject().get("key").getAsString();
        if (namesAndContents.length > 0) {
            assertEquals(200, attach(host, "anna", key, namesAndContents).statusCode());
        }
        return key;
    }

    private static String names(List<Attachment> attachments) {
        return attachments.stream().map(Attachment::getFilename).collect(Collectors.joining(","));
    }

    /* "Category(file,file Document[revision,revision] ~user:tempName)" for each category the facade gives */
    private static String categories(String issueKey) {
        StringBuilder shown = new StringBuilder();
        for (AttachmentCategory category : facade.getAttachmentCategories(issue(issueKey)).getCategories()) {
            shown.append(category.getName()).append(category.isDefault() ? "*" : "").append('(').append(names(category.getAttachments(false)));
            for (Document document : category.getDocuments()) {
                shown.append(' ').append(document.getName()).append('[').append(names(document.getAttachments())).append(']');
            }
            for (TempAttachment temp : category.getTempAttachments()) {
                shown.append(" ~").append(temp.getUserName()).append(':').append(temp.getName());
            }
            shown.append(") ");
        }
        return shown.toString().trim();
    }

    /* the same, as a user sees it on the issue's panel (REST, licensed) */
    private static String panel(String user, String issueKey) throws Exception {
        StringBuilder shown = new StringBuilder();
        for (JsonElement element : call(host, user, "GET", "/attachments?issueKey=" + issueKey, null).getAsJsonObject().getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            shown.append(category.get("name").getAsString()).append('(').append(restNames(category.getAsJsonArray("attachmentIds")));
            for (JsonElement document : category.getAsJsonArray("documents")) {
                shown.append(' ').append(document.getAsJsonObject().get("name").getAsString())
                        .append('[').append(restNames(document.getAsJsonObject().getAsJsonArray("attachmentIds"))).append(']');
            }
            shown.append(") ");
        }
        return shown.toString().trim();
    }

    /**
     * Turns REST attachment ids into file names through the host's attachment store, keeping the
     * listed order.
     */
    private static String restNames(com.google.gson.JsonArray ids) {
        List<String> names = new ArrayList<>();
        for (JsonElement id : ids) {
            names.add(host.getComponent(Attachments.class).getAttachment(id.getAsLong()).getFilename());
        }
        return String.join(",", names);
    }

    private static String categoryNames(Scheme scheme) {
        // Lists names in scheme order with "*" after the default, for example "Other*,Specs".
        return scheme.getCategories().stream().map(category -> category.getName() + (category.isDefault() ? "*" : "")).collect(Collectors.joining(","));
    }

    private static String projectKeys(Scheme scheme) {
        return scheme.getProjects().stream().map(Project::getKey).collect(Collectors.joining(","));
    }

    @Test
    public void schemesAreCreatedFoundUpdatedCopiedAndDeleted() throws Exception {
        Project dev = host.getProjects().getProjectObjByKey("DEV");
        // A new scheme starts with one default category, Uncategorized, and no projects.
        Scheme created = facade.createScheme("Development files", user("ivan"));
        assertEquals("Development files", created.getName());
        assertEquals("Uncategorized*", categoryNames(created));
        assertEquals("", projectKeys(created));
        // Creating a scheme with an existing name, even as another user, returns the same scheme.
        // Lookup by name ignores case, as "DEVELOPMENT files" shows, and an empty name throws.
        assertEquals(created.getId(), facade.createScheme("Development files", user("admin")).getId());
        assertEquals(created.getId(), facade.getSchemeByName("DEVELOPMENT files").get().getId());
        assertFalse(facade.getSchemeByProject(dev).isPresent());
        // The exact list means no other test in this class may leave a scheme behind.
        assertEquals("Development files,Support", facade.getSchemes().stream().map(Scheme::getName).collect(Collectors.joining(",")));
        assertThrows(SmartAttachmentsException.class, () -> facade.getSchemeByName(""));

        // a second category only for stories and for ivan, the scheme given to DEV; updated twice (the scheme lock is released)
        IssueType story = dev.getIssueTypes().stream().filter(type -> type.getName().equals("Story")).findFirst().get();
        // The category built here is added to the scheme's list. It is saved by updateScheme
        // together with the new project and name.
        CategoryConfig specs = facade.generateNewConfigCategory("Specs");
        specs.setIssueTypes(Collections.singletonList(story));
        specs.getAccessRestrictions().setUsers(Collections.singletonList(user("ivan")));
        created.getCategories().add(specs);
        created.setProjects(Collections.singletonList(dev));
        created.setName("Development documents");
        Scheme updated = facade.updateScheme(created, user("ivan"));
        assertEquals("Development documents", updated.getName());
        assertEquals("Uncategorized*,Specs", categoryNames(updated));
        assertEquals("DEV", projectKeys(updated));
        // The default category is renamed through the returned scheme. It keeps both its default
        // mark and its id, as the later id comparison checks.
        updated.getCategories().get(0).setName("Other");
        facade.updateScheme(updated, user("ivan"));
        Scheme ofDev = facade.getSchemeByProject(dev).get();
        assertEquals("Development documents", ofDev.getName());
        assertEquals("Other*,Specs", categoryNames(ofDev));
        assertEquals("DEV", projectKeys(ofDev));
        CategoryConfig storedSpecs = ofDev.getCategories().get(1);
        assertEquals("Story", storedSpecs.getIssueTypes().get(0).getName());
        assertEquals("ivan", storedSpecs.getAccessRestrictions().getUsers().get(0).getKey());
        // Querying projectId 10001 over REST must report the scheme just given to DEV.
        assertEquals("Development documents", call(host, "ivan", "GET", "/scheme/project?projectId=10001", null)
                .getAsJsonObject().getAsJsonObject("entity").get("name").getAsString());
        assertEquals(created.getCategories().get(0).getId(), ofDev.getCategories().get(0).getId());
        // Another user can take the scheme's lock, so neither update left it held. The lock is
        // released at once so that it cannot block anything later.
        JsonObject lock = call(host, "admin", "POST", "/lock/try", form("target", "SCHEME_" + created.getId(), "reason", "update_scheme")).getAsJsonObject();
        assertTrue(lock.get("status").getAsBoolean());
        call(host, "admin", "POST", "/lock/release", form("hash", lock.getAsJsonObject("lockInfo").get("hash").getAsString()));

        // A copy gets a new id and the same categories, but no projects.
        Scheme copy = facade.copyScheme(created.getId(), "Development copy", user("admin"));
        assertNotEquals(created.getId(), copy.getId());
        assertEquals("Other*,Specs", categoryNames(copy));
        assertEquals("", projectKeys(copy));

        // A scheme still given to a project is not deleted, and the call returns false. Deleting
        // the unassigned copy returns true, and so does deleting it again once it is already gone.
        assertFalse(facade.deleteScheme(ofDev));
        assertTrue(facade.getSchemeByProject(dev).isPresent());
        assertTrue(facade.deleteScheme(copy));
        assertFalse(facade.getSchemeByName("Development copy").isPresent());
        assertTrue(facade.deleteScheme(copy));
        assertEquals("Development documents,Support", facade.getSchemes().stream().map(Scheme::getName).collect(Collectors.joining(",")));
    }

    @Test
    public void anIssuesCategoriesCarryTheirAttachmentsForEveryCaller() throws Exception {
        String key = newIssue("Facade categories", "a.txt", "A", "b.txt", "B", "c.txt", "C");
        // Every upload starts in the default category, General.
        assertEquals("General*(a.txt,b.txt,c.txt) Contracts() Invoices() Board()", categories(key));

        // b.txt is added to Contracts and then to Invoices, and it ends up only in Invoices. An
        // attachment therefore sits in one category, and a later add moves it.
        facade.addAttachmentsToCategory(issue(key), contracts, Arrays.asList(attachment(key, "a.txt"), attachment(key, "b.txt")), user("anna"));
        facade.addAttachmentsToCategory(issue(key), invoices, Collections.singletonList(attachment(key, "b.txt")), user("anna"));
        // no user filter: the facade also gives the category that only admin sees
        assertEquals("General*(c.txt) Contracts(a.txt) Invoices(b.txt) Board()", categories(key));
        // The panel is filtered per user: Board is missing for anna and empty for admin, while the
        // facade above lists it regardless of user.
        assertEquals("General(c.txt) Contracts(a.txt) Invoices(b.txt)", panel("anna", key));
        assertEquals("General(c.txt) Contracts(a.txt) Invoices(b.txt) Board()", panel("admin", key));
    }

    @Test
    public void documentsAreMadeRevisedRenamedAndUnmade() throws Exception {
        String key = newIssue("Facade documents", "v1.txt", "1", "v2.txt", "2", "v3.txt", "3");
        Issue issue = issue(key);
        Attachment v1 = attachment(key, "v1.txt");
        Attachment v2 = attachment(key, "v2.txt");
        Attachment v3 = attachment(key, "v3.txt");
        // A document groups existing attachments of one category under a name; here v1 and v2
        // become the first revisions of Spec.
        Document spec = facade.createDocument(issue, general, "Spec", Arrays.asList(v1, v2), user("boris"));
        assertEquals("Spec", spec.getName());
        assertEquals("v1.txt,v2.txt", names(spec.getAttachments()));
        // Three calls must throw: "SPEC", which differs from Spec only in case and lists v3 twice;
        // a document of a single attachment; and a Contracts document mixing v1, already in Spec,
        // with v3.
        assertThrows(SmartAttachmentsException.class, () -> facade.createDocument(issue, general, "SPEC", Arrays.asList(v3, v3), user("boris")));
        assertThrows(SmartAttachmentsException.class, () -> facade.createDocument(issue, general, "Other", Collections.singletonList(v3), user("boris")));
        assertThrows(SmartAttachmentsException.class, () -> facade.createDocument(issue, contracts, "Other", Arrays.asList(v1, v3), user("boris")));

        // v3 becomes the third revision, which empties General's own list. The category therefore
        // renders as "General*( Spec[...]".
        facade.addDocumentRevision(issue, spec.getId(), v3, user("boris"));
        assertEquals("General*( Spec[v1.txt,v2.txt,v3.txt]) Contracts() Invoices() Board()", categories(key));
        // The returned document carries the new name, and the panel shows it as well.
        Document renamed = facade.renameDocument(issue, spec.getId(), "Specification");
        assertEquals("Specification", renamed.getName());
        assertEquals("General( Specification[v1.txt,v2.txt,v3.txt]) Contracts() Invoices()", panel("boris", key));

        // Removing v3 from its document puts it back in the category's own list ahead of the
        // document. Deleting the document then releases v1 and v2 in the same way, so no file is
        // lost.
        facade.removeRevisionsFromDocuments(Collections.singletonList(v3));
        assertEquals("General*(v3.txt Specification[v1.txt,v2.txt]) Contracts() Invoices() Board()", categories(key));
        facade.deleteDocument(spec.getId());
        assertEquals("General*(v1.txt,v2.txt,v3.txt) Contracts() Invoices() Board()", categories(key));
    }

    @Test
    public void tempAttachmentsSendTheNextUploadsToTheirCategory() throws Exception {
        String key = newIssue("Facade uploads");
        // A temp attachment ties a future file name to a user. Once it is added to a category,
        // that user's next upload of that name lands in the category.
        TempAttachment offer = facade.generateTempAttachment(user("anna"), "offer.txt");
        assertEquals("offer.txt", offer.getName());
        assertEquals("anna", offer.getUserName());
        facade.addTempAttachmentsToCategory(issue(key), contracts, Arrays.asList(offer, facade.generateTempAttachment(user("anna"), "draft.txt")));
        facade.addTempAttachmentsToCategory(issue(key), invoices, Collections.singletonList(facade.generateTempAttachment(user("anna"), "bill.txt")));
        assertEquals("General*() Contracts( ~anna:offer.txt ~anna:draft.txt) Invoices( ~anna:bill.txt) Board()", categories(key));

        // With the Invoices entries removed, bill.txt has no target and falls into the default
        // category. offer.txt matches its Contracts entry and consumes it, while draft.txt stays
        // pending.
        facade.removeTempAttachmentsForUser(issue(key), user("anna"), invoices);
        attach(host, "anna", key, "offer.txt", "our offer", "bill.txt", "the bill");
        assertEquals("General*(bill.txt) Contracts(offer.txt ~anna:draft.txt) Invoices() Board()", categories(key));
        // Pending uploads do not appear on the REST panel.
        assertEquals("General(bill.txt) Contracts(offer.txt) Invoices()", panel("anna", key));
    }

    @Test
    public void attachmentsAreArchivedAndRenamed() throws Exception {
        String key = newIssue("Facade archive", "a.txt", "AAA", "s1.txt", "one", "s2.txt", "two", "keep.txt", "KEEP");
        Issue issue = issue(key);
        facade.addAttachmentsToCategory(issue, contracts, Collections.singletonList(attachment(key, "a.txt")), user("anna"));
        Document spec = facade.createDocument(issue, general, "Spec", Arrays.asList(attachment(key, "s1.txt"), attachment(key, "s2.txt")), user("anna"));

        // Zips the listed attachments plus the revisions of the given documents into one new
        // attachment named "bundle.zip" in Invoices. The sources leave their categories and only
        // keep.txt remains outside the zip.
        Attachment zip = facade.archiveAttachments(issue, invoices, "bundle",
                Arrays.asList(attachment(key, "a.txt"), attachment(key, "s1.txt"), attachment(key, "s2.txt")), Collections.singletonList(spec.getId()), user("anna"));
        assertEquals("bundle.zip", zip.getFilename());
        assertEquals("General*(keep.txt) Contracts() Invoices(bundle.zip) Board()", categories(key));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(host.getComponent(Attachments.class).getFile(zip)))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName() + "=" + new String(in.readAllBytes()));
            }
        }
        Collections.sort(entries);
        // Entries are stored as category/file, or as category/document/file for revisions. They
        // are sorted first so that the assertion does not depend on the order inside the zip.
        assertEquals("[Contracts/a.txt=AAA, General/Spec/s1.txt=one, General/Spec/s2.txt=two]", entries.toString());

        // keep.txt is fetched once and renamed twice through the same object. A rename that
        // changes only case is accepted, and each returned attachment carries the new name that
        // the panel then shows.
        Attachment keep = attachment(key, "keep.txt");
        assertEquals("KEEP.TXT", facade.renameAttachment(keep, "KEEP.TXT", user("anna")).getFilename());
        assertEquals("final.txt", facade.renameAttachment(keep, "final.txt", user("anna")).getFilename());
        assertEquals("General(final.txt) Contracts() Invoices(bundle.zip)", panel("anna", key));
    }
}
