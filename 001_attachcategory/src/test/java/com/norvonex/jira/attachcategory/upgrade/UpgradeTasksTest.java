/*
 * Checks each data-model upgrade task by running it on a real home directory. olderVersion writes
 * the older tables and rows straight into the plug-in's HSQLDB file under a fresh temporary home
 * and stores a model version below the task under test. start() then boots the host on that home,
 * which runs every task newer than that version. The test then reads the upgraded rows through the
 * plug-in's own ActiveObjects, or through its REST resources as rendered by panel and comment.
 * Each test builds its own home and host, and the @After method stops the host.
 */
package com.norvonex.jira.attachcategory.upgrade;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.KEY;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.attach;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static org.junit.Assert.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;
import com.norvonex.jira.attachcategory.ao.entity.UserSettings;
import com.norvonex.jira.attachcategory.attachment.entity.AOAttachment;
import com.norvonex.jira.attachcategory.attachment.entity.AOTempAttachment;
import com.norvonex.jira.attachcategory.project.dao.AOProjectConfigAutoDistributionRule;
import com.norvonex.jira.attachcategory.project.entity.ProjectCategory;
import com.norvonex.jira.attachcategory.upgrade.v2.AOSmartCommentOld;
import com.norvonex.jira.attachcategory.upgrade.v3.IssueAttachmentsVersions;
import com.norvonex.jira.attachcategory.upgrade.v4.IssueAttachments;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.junit.After;
import org.junit.Test;

import standin.ao.HostActiveObjects;
import standin.host.JiraHost;
import standin.jira.Attachments;
import standin.jira.Comments;

/* Each upgrade task, run by the host as it enables the plug-in over a database an older version of the plug-in left:
   the older model's rows are written first, at a model version below the task's, then the host starts on that home. */
public class UpgradeTasksTest {
    /* a legacy per-project configuration (project/entity/ProjectConfig, the CATEGORIES JSON of PROJECT_CATEGORY) */
    private static final String SUP_CONFIG = "{\"disabled\":false,\"imageSize\":300,\"formDropZones\":false,\"categories\":["
            + "{\"id\":0,\"name\":\"Uncategorized\",\"position\":0},"
            + "{\"id\":1,\"name\":\"Contracts\",\"users\":[\"anna\"],\"issueTypes\":[1],\"position\":1},"
            + "{\"id\":2,\"name\":\"Contracts\",\"groups\":[\"support\"],\"roles\":[10001],\"position\":2}]}";

    /**
     * This is a new temporary directory for each test, created in olderVersion. It must be set
     * before start() can use it.
     */
    private Path home;
    private JiraHost host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /* the rows an older version of the plug-in left in its Active Objects database, at that version's data model */
    @SafeVarargs
    private void olderVersion(String modelVersion, Consumer<ActiveObjects> rows, Class<? extends RawEntity<?>>... entities) throws Exception {
        // The database path under the home must be the same one the plug-in opens for KEY when the
        // host starts. Otherwise the upgrade tasks would see an empty store.
        home = Files.createTempDirectory("jira-home");
        HostActiveObjects ao = new HostActiveObjects("jdbc:hsqldb:file:" + home.resolve("data/ao/" + KEY + "/db"));
        try {
            // migrate creates only the tables of the older entity classes passed in, so the rows
            // below can use their old columns, such as KEY or ISSUE_KEY.
            ao.migrate(entities);
            rows.accept(ao);
            // The model version is stored after the rows are written. The host then runs exactly
            // the tasks above this version: "0" runs every task from v1 on, and "3" runs from v4
            // on.
            ao.setModelVersion(ModelVersion.valueOf(modelVersion));
        } finally {
            // Disposing in finally closes the file database even if writing a row fails, so that
            // the host can open the same files later.
            ao.dispose();
        }
    }

    /* Jira starts on that home and enables the plug-in, which runs the upgrade tasks newer than the stored model version */
    private void start() throws Exception {
        host = SmartAttachmentsHost.start(home.toString());
        // The licence is set only after start() returns, so the upgrade tasks have already run
        // without a licence.
        SmartAttachmentsHost.license(host);
    }

    private ActiveObjects ao() {
        return host.getPlugin(KEY).getContext().getBean(ActiveObjects.class);
    }

    /**
     * Every read is made as anna, so anything anna may not see is missing from these results.
     */
    private JsonObject get(String path) throws Exception {
        return call(host, "anna", "GET", path, null).getAsJsonObject();
    }

    /* "Category(file,file Document[revision,revision])" for each category of the issue's attachment panel */
    private String panel(String issueKey) throws Exception {
        StringBuilder shown = new StringBuilder();
        for (JsonElement element : get("/attachments?issueKey=" + issueKey).getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            shown.append(category.get("name").getAsString()).append('(').append(names(category.getAsJsonArray("attachmentIds")));
            for (JsonElement document : category.getAsJsonArray("documents")) {
                shown.append(' ').append(document.getAsJsonObject().get("name").getAsString())
                        .append('[').append(names(document.getAsJsonObject().getAsJsonArray("attachmentIds"))).append(']');
            }
            shown.append(") ");
        }
        return shown.toString().trim();
    }

    private String names(JsonArray attachmentIds) {
        List<String> names = new ArrayList<>();
        // Each attachment id is looked up in the host's attachment store to get its file name, and
        // the ids keep their array order. So document revisions appear in the order the panel
        // lists them.
        attachmentIds.forEach(id -> names.add(host.getComponent(Attachments.class).getAttachment(id.getAsLong()).getFilename()));
        return String.join(",", names);
    }

    @Test
    public void v1FillsInProjectAndIssueIdsFromTheirKeys() throws Exception {
        // Version "0" makes v1 run. The rows carry only project and issue keys, which v1 must
        // resolve to ids.
        olderVersion("0", ao -> {
            ao.create(ProjectCategory.class, new DBParam("KEY", "SUP"), new DBParam("CATEGORIES", SUP_CONFIG));
            ao.create(UserSettings.class, new DBParam("USER_KEY", "anna"), new DBParam("PROJECT_KEY", "DEV"));
            ao.create(IssueAttachmentsVersions.class, new DBParam("ISSUE_KEY", "SUP-3"), new DBParam("VERSIONS", "{\"versions\":[]}"));
            // The same issue is written 101 times, so the v1 task has to go past its first page of
            // issue ids. A loop that stopped after the first page would leave some rows without
            // ids.
            for (int i = 0; i < 101; i++) { // more than one page of the task's issue id loop
                ao.create(IssueAttachments.class, new DBParam("PROJECT_KEY", "SUP"), new DBParam("ISSUE_KEY", "SUP-2"), new DBParam("CAT_ID", 1));
            }
        }, ProjectCategory.class, UserSettings.class, IssueAttachmentsVersions.class, IssueAttachments.class);
        start();

        // The expected ids are the host's: project SUP is 10000 and DEV is 10001, while issue
        // SUP-3 is 10002 and SUP-2 is 10001.
        assertEquals(Long.valueOf(10000), ao().find(ProjectCategory.class)[0].getProjectId());
        assertEquals(Long.valueOf(10001), ao().find(UserSettings.class)[0].getProjectId());
        assertEquals(Long.valueOf(10002), ao().find(IssueAttachmentsVersions.class)[0].getIssueId());
        Set<String> projectAndIssueIds = new HashSet<>();
        for (IssueAttachments attachments : ao().find(IssueAttachments.class)) {
            projectAndIssueIds.add(attachments.getProjectId() + " " + attachments.getIssueId());
        }
        // Collecting into a set folds the 101 rows into one entry. Any row the loop missed would
        // add a second entry, such as "null null", and fail the assertion.
        assertEquals(Collections.singleton("10000 10001"), projectAndIssueIds);
    }

    /**
     * Every old comment is on issue 10000 with the same creation time. A non-null jiraCommentId
     * links the row to a Jira comment, in which case author and content may be null.
     */
    private static void oldComment(ActiveObjects ao, int threadId, long attachmentId, String author, String content, Long jiraCommentId) {
        ao.create(AOSmartCommentOld.class, new DBParam("ISSUE_ID", 10000L), new DBParam("ATTACHMENT_ID", attachmentId), new DBParam("THREAD_ID", threadId),
                new DBParam("AUTHOR_KEY", author), new DBParam("CONTENT", content), new DBParam("CREATE_TIME", 1700000000000L),
                new DBParam("JIRA_COMMENT_ID", jiraCommentId));
    }

    private static String comment(JsonArray comments, int index) {
        JsonObject comment = comments.get(index).getAsJsonObject();
        // The threadId is the raw JSON element, so it prints as a number. For example: "thread 1
        // anna: Is this the signed copy?".
        return "thread " + comment.get("threadId") + " " + comment.getAsJsonObject("author").get("username").getAsString() + ": " + comment.get("content").getAsString();
    }

    @Test
    public void v2TurnsTheOldCommentsIntoConversations() throws Exception {
        olderVersion("1", ao -> {
            oldComment(ao, 7, 10000, "anna", "Is this the signed copy?", null);
            oldComment(ao, 9, 10001, "boris", "The offer is outdated", null);
            oldComment(ao, 7, 10000, null, null, 10000L); // a Jira comment made in the thread
        }, AOSmartCommentOld.class);
        start();
        // Uploading in this order is expected to give contract.txt id 10000 and offer.txt id
        // 10001, the ATTACHMENT_IDs the old rows refer to.
        attach(host, "anna", "SUP-1", "contract.txt", "signed", "offer.txt", "old offer");
        // The new Jira comment must get id 10000, the JIRA_COMMENT_ID of the third old row. Only
        // then does lena's comment join the thread that v2 built from old thread 7.
        assertEquals(Long.valueOf(10000), host.getComponent(Comments.class).create(host.getIssues().getIssueObject("SUP-1"),
                host.getUsers().getUserByName("lena"), "Yes, it is", false).getId());

        JsonArray contract = get("/comment?attachId=10000").getAsJsonArray("comments");
        assertEquals(2, contract.size());
        // The old thread numbers 7 and 9 come back as 1 and 2, so v2 numbers the threads anew
        // rather than keeping the stored ones.
        assertEquals("thread 1 anna: Is this the signed copy?", comment(contract, 0));
        assertEquals("thread 1 lena: Yes, it is", comment(contract, 1));
        JsonArray offer = get("/comment?attachId=10001").getAsJsonArray("comments");
        assertEquals(1, offer.size());
        assertEquals("thread 2 boris: The offer is outdated", comment(offer, 0));
    }

    @Test
    public void v3TurnsAttachmentVersionsIntoDocuments() throws Exception {
        // Version "2" makes v3 run on one document whose ids contain a "null" entry, and whose
        // tmpNames list a file that has not been uploaded yet.
        olderVersion("2", ao -> ao.create(IssueAttachmentsVersions.class, new DBParam("ISSUE_ID", 10000L), new DBParam("VERSIONS",
                        "{\"versions\":[{\"name\":\"Contract\",\"ids\":[\"10000\",\"null\",\"10001\"],\"tmpNames\":[\"contract-final.txt\"]}],\"nextId\":1}")),
                IssueAttachmentsVersions.class);
        start();
        // The scheme's only category is the basic "General", so every upload on SUP-1 goes there
        // unless a document claims it.
        call(host, "lena", "POST", "/scheme", "{\"name\":\"Support\",\"projectId\":10000,\"thumbnailSize\":200,\"formFieldType\":1,\"categories\":["
                + "{\"name\":\"General\",\"basic\":true,\"issueTypes\":[],\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}}]}");
        attach(host, "anna", "SUP-1", "contract.txt", "draft", "contract-signed.txt", "signed", "note.txt", "a note");
        // the document's file not yet uploaded then joins it as its next revision
        attach(host, "anna", "SUP-1", "contract-final.txt", "final");

        // note.txt stays a loose file. The document gets 10000, 10001 and then contract-final.txt
        // as its third revision, and the "null" id adds nothing.
        assertEquals("General(note.txt Contract[contract.txt,contract-signed.txt,contract-final.txt])", panel("SUP-1"));
    }

    @Test
    public void v4TurnsTheAttachmentListsIntoAttachmentAndTemporaryFileRows() throws Exception {
        // Version "3" makes v4 run. v5 and v6 follow, so the panel is read through the scheme that
        // v6 builds from SUP_CONFIG.
        olderVersion("3", ao -> {
            ao.create(ProjectCategory.class, new DBParam("PROJECT_ID", 10000L), new DBParam("KEY", "SUP"), new DBParam("CATEGORIES", SUP_CONFIG));
            ao.create(IssueAttachments.class, new DBParam("PROJECT_ID", 10000L), new DBParam("ISSUE_ID", 10000L), new DBParam("CAT_ID", 1),
                    new DBParam("ATTACHES", "{\"ids\":[\"10000\",\"null\",\"\"],\"tmpNames\":[],\"userTmpFiles\":{\"boris\":[\"offer.txt\"]}}"));
            // a list whose issue was not found (upgrade v1) is left behind
            ao.create(IssueAttachments.class, new DBParam("PROJECT_ID", 10000L), new DBParam("CAT_ID", 1),
                    new DBParam("ATTACHES", "{\"ids\":[\"10001\"],\"userTmpFiles\":{\"anna\":[\"lost.txt\"]}}"));
            // a list without a category is the default category's
            ao.create(IssueAttachments.class, new DBParam("PROJECT_ID", 10000L), new DBParam("ISSUE_ID", 10000L),
                    new DBParam("ATTACHES", "{\"ids\":[\"10001\"],\"userTmpFiles\":{\"anna\":[\"draft.txt\"]}}"));
        }, ProjectCategory.class, IssueAttachments.class);
        start();
        attach(host, "anna", "SUP-1", "contract.txt", "signed", "note.txt", "a note");

        // the project's categories come from its configuration through upgrade v6
        assertEquals("Uncategorized(note.txt) Contracts(contract.txt) Contracts_(1)()", panel("SUP-1"));
        AOTempAttachment[] temporary = ao().find(AOTempAttachment.class);
        // There are two temporary-file rows: boris's from the first list and anna's draft.txt from
        // the list with no category. The list without an issue adds no row for lost.txt.
        assertEquals(2, temporary.length);
        assertEquals("10000 boris offer.txt", temporary[0].getIssueId() + " " + temporary[0].getUserName() + " " + temporary[0].getAttachmentName());
        // A category id of 0 is the default category's, since no CAT_ID was set on that list.
        assertEquals("anna draft.txt 0", temporary[1].getUserName() + " " + temporary[1].getAttachmentName() + " " + temporary[1].getCategoryId());
    }

    @Test
    public void v5AddsTheDefaultCategoryToEachProjectConfiguration() throws Exception {
        // Version "4" makes v5 run on a configuration that has no category with id 0.
        olderVersion("4", ao -> ao.create(ProjectCategory.class, new DBParam("PROJECT_ID", 10000L), new DBParam("KEY", "SUP"),
                new DBParam("CATEGORIES", "{\"categories\":[{\"id\":1,\"name\":\"Contracts\",\"position\":1}]}")), ProjectCategory.class);
        start();

        List<String> categories = new ArrayList<>();
        for (JsonElement category : get("/project/category?projectKey=SUP").getAsJsonArray("categories")) {
            categories.add(category.getAsJsonObject().get("id") + " " + category.getAsJsonObject().get("name").getAsString());
        }
        // The default category "Uncategorized" is added with id 0 after the existing categories,
        // not before them.
        assertEquals("[1 Contracts, 0 Uncategorized]", categories.toString());
    }

    @Test
    public void v6TurnsEachProjectConfigurationIntoACategoryScheme() throws Exception {
        // Version "5" makes v6 run on SUP's configuration along with its rule, its attachment rows
        // and a user's collapsed category, plus a disabled DEV configuration.
        olderVersion("5", ao -> {
            ao.create(ProjectCategory.class, new DBParam("PROJECT_ID", 10000L), new DBParam("KEY", "SUP"), new DBParam("CATEGORIES", SUP_CONFIG));
            ao.create(AOProjectConfigAutoDistributionRule.class, new DBParam("PROJECT_ID", 10000L), new DBParam("CATEGORY_ID", 1),
                    new DBParam("PROJECT_ID_CATEGORY_ID", "10000_1"), new DBParam("RULE_TYPE_ID", 1), new DBParam("RULE_VALUE", "contract.*"));
            // Attachment 10000 points at category 2, the second "Contracts". Attachment 10001
            // points at category 5, which the configuration lacks.
            ao.create(AOAttachment.class, new DBParam("PROJECT_ID", 10000L), new DBParam("ISSUE_ID", 10000L), new DBParam("ATTACHMENT_ID", 10000L), new DBParam("CATEGORY_ID", 2));
            ao.create(AOAttachment.class, new DBParam("PROJECT_ID", 10000L), new DBParam("ISSUE_ID", 10000L), new DBParam("ATTACHMENT_ID", 10001L), new DBParam("CATEGORY_ID", 5));
            ao.create(UserSettings.class, new DBParam("USER_KEY", "anna"), new DBParam("PROJECT_ID", 10000L), new DBParam("SETTINGS", "{\"collapsedCats\":{\"1\":true}}"));
            // a disabled configuration becomes a scheme that no project uses
            ao.create(ProjectCategory.class, new DBParam("PROJECT_ID", 10001L), new DBParam("KEY", "DEV"), new DBParam("CATEGORIES",
                    "{\"disabled\":true,\"categories\":[{\"id\":0,\"name\":\"Uncategorized\"},{\"id\":1,\"name\":\"Specs\"}]}"));
        }, ProjectCategory.class, AOProjectConfigAutoDistributionRule.class, AOAttachment.class, UserSettings.class);
        start();

        JsonObject scheme = get("/scheme/project?projectId=10000").getAsJsonObject("entity");
        // The scheme name is built from the project's name and key. The thumbnail size carries
        // over the old imageSize of 300.
        assertEquals("Support (SUP) 300 1", scheme.get("name").getAsString() + " " + scheme.get("thumbnailSize") + " " + scheme.get("formFieldType"));
        JsonArray categories = scheme.getAsJsonArray("categories");
        assertEquals("Uncategorized true", categories.get(0).getAsJsonObject().get("name").getAsString() + " " + categories.get(0).getAsJsonObject().get("basic"));
        JsonObject contracts = categories.get(1).getAsJsonObject();
        // Category 1 keeps its issue type, id 1, shown as Task, and its user restriction. The old
        // rule type 1 and value become the autoDistribution matchType and value.
        assertEquals("Contracts [{\"id\":1,\"name\":\"Task\"}] anna {\"matchType\":1,\"value\":\"contract.*\"}", contracts.get("name").getAsString() + " "
                + contracts.get("issueTypes") + " " + contracts.getAsJsonObject("accessRestrictions").getAsJsonArray("users").get(0).getAsJsonObject().get("key").getAsString()
                + " " + contracts.get("autoDistribution"));
        JsonObject sameName = categories.get(2).getAsJsonObject();
        // The second category with the same name is renamed with the suffix "_(1)". It keeps its
        // group and its project role 10001 (Developers).
        assertEquals("Contracts_(1) [{\"name\":\"support\"}] [{\"id\":10001,\"name\":\"Developers\"}]", sameName.get("name").getAsString() + " "
                + sameName.getAsJsonObject("accessRestrictions").get("groups") + " " + sameName.getAsJsonObject("accessRestrictions").get("projectRoles"));
        assertEquals(false, get("/scheme/project?projectId=10001").get("isPresent").getAsBoolean());
        // The disabled DEV configuration still yields a scheme that can be found by name, but its
        // projects list is empty.
        assertEquals("[]", get("/scheme/find?name=development%20(dev)").getAsJsonArray("items").get(0).getAsJsonObject().get("projects").toString());

        attach(host, "anna", "SUP-1", "contract.txt", "signed", "note.txt", "a note");
        // contract.txt stays in Contracts_(1), the category its migrated row named, even though
        // its name matches the Contracts rule. note.txt, whose category 5 no longer exists,
        // appears in Uncategorized.
        assertEquals("Uncategorized(note.txt) Contracts() Contracts_(1)(contract.txt)", panel("SUP-1"));
        // anna's collapsed category, key 1 in the old settings, now refers to the new id of
        // Contracts in the scheme.
        assertEquals("[" + contracts.get("id") + "]", get("/attachments?issueKey=SUP-1&extraAttributes=true").get("collapsedCategories").toString());
    }
}
