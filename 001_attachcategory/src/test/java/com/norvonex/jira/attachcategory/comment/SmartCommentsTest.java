/*
 * Starts an embedded Jira host once for the class and creates a Support scheme for project 10000.
 * The scheme has an open default category and one category limited to a single user, and setup
 * then licenses the plug-in. The tests then drive the attachment comment REST endpoints as several
 * users. Helpers upload a file into a chosen category and return its id, list an attachment's
 * comments, and read the mails written after a mark. The tests check the thread lifecycle and
 * permissions, revision comments that double as Jira comments, and who is mailed. All three tests
 * share the host and the two category ids, and each uses its own issue.
 */
package com.norvonex.jira.attachcategory.comment;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.REST;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.attach;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;
import standin.jira.Attachments;
import standin.jira.Comments;
import standin.jira.HostMailServer;
import standin.jira.Watchers;

public class SmartCommentsTest {
    /**
     * A category with all four restriction lists empty. It is spliced into category definitions so
     * that anyone may see that category.
     */
    private static final String NO_RESTRICTIONS = "\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}";
    private static JiraHost host;
    /**
     * Category ids assigned by the host at setup. They are read from the scheme response because
     * they are not known in advance.
     */
    private static int general;
    private static int restricted;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
        // The ids are taken by position, so this relies on the response listing categories in the
        // order they were sent: index 0 is General and index 1 is Private. The scheme has to exist
        // before any upload, because attachment() sends these ids as categoryId.
        JsonArray categories = call(host, "lena", "POST", "/scheme", "{\"name\":\"Support\",\"projectId\":10000,\"thumbnailSize\":200,\"formFieldType\":1,\"categories\":["
                + "{\"name\":\"General\",\"basic\":true,\"issueTypes\":[]," + NO_RESTRICTIONS + "},"
                + "{\"name\":\"Private\",\"issueTypes\":[],\"accessRestrictions\":{\"users\":[{\"key\":\"anna\"}],\"groups\":[],\"projectRoles\":[],\"fields\":[]}}]}")
                .getAsJsonObject().getAsJsonObject("entity").getAsJsonArray("categories");
        general = categories.get(0).getAsJsonObject().get("id").getAsInt();
        restricted = categories.get(1).getAsJsonObject().get("id").getAsInt();
        SmartAttachmentsHost.license(host);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /**
     * Registers a pending upload (tempAttachments) that names the file and its category before the
     * file itself is attached, so the plug-in files it under that category. It then looks the
     * attachment up by name. The first match wins, so file names must be unique per issue, and
     * get() throws if the upload never appeared.
     */
    private static long attachment(String user, String issueKey, String fileName, int category) throws Exception {
        call(host, user, "POST", "/attachments", form("issueKey", issueKey, "tempAttachments", "[{\"name\":\"" + fileName + "\",\"categoryId\":" + category + "}]"));
        attach(host, user, issueKey, fileName, "content of " + fileName);
        return host.getComponent(Attachments.class).getAttachments(host.getIssues().getIssueObject(issueKey)).stream()
                .filter(a -> a.getFilename().equals(fileName)).findFirst().get().getId();
    }

    /**
     * Returns the comments array of the attachment's comment listing, as the given user sees it.
     */
    private static JsonArray comments(String user, long attachmentId) throws Exception {
        return call(host, user, "GET", "/comment?attachId=" + attachmentId, null).getAsJsonObject().getAsJsonArray("comments");
    }

    /* "to: subject" of each mail written since the mark, and the bodies */
    private static List<String> mails(int mark, StringBuilder bodies) throws Exception {
        List<String> mails = new ArrayList<>();
        List<File> files = host.getComponent(HostMailServer.class).getMailFiles();
        // Only files from index mark onward are read, so mark must be the mail count taken just
        // before the action under test.
        for (File file : files.subList(mark, files.size())) {
            javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(null, new java.io.FileInputStream(file));
            // Only the first recipient is kept, so each expected mail names a single addressee.
            mails.add(message.getAllRecipients()[0] + ": " + message.getSubject());
            bodies.append(new String(java.nio.file.Files.readAllBytes(file.toPath())));
        }
        // Sorting makes the assertions independent of the order in which the mails were sent.
        java.util.Collections.sort(mails);
        return mails;
    }

    @Test
    public void threadsAreStartedRepliedEditedAndDeleted() throws Exception {
        long plan = attachment("anna", "SUP-1", "plan.txt", general);
        // Starting a thread answers with the comment listing. Its first entry is the opening
        // comment, which carries both its own id and the threadId that replies and thread deletion
        // need.
        JsonObject thread = call(host, "boris", "POST", "/comment/thread", form("attachId", String.valueOf(plan), "content", "Looks fine"))
                .getAsJsonObject().getAsJsonArray("comments").get(0).getAsJsonObject();
        // Commenting adds the commenter to the watchers the host reports.
        assertTrue(host.getComponent(Watchers.class).getWatcherKeys(10000L).contains("boris"));
        int threadId = thread.get("threadId").getAsInt();
        int reply = call(host, "anna", "POST", "/comment/reply", form("threadId", String.valueOf(threadId), "attachId", String.valueOf(plan), "content", "Thanks"))
                .getAsJsonObject().get("id").getAsInt();
        // Only the author may edit a comment. The author's edit succeeds, the same edit by another
        // user gets 400, and the stored content stays "Looks good".
        call(host, "boris", "PUT", "/comment", form("commentId", thread.get("id").getAsString(), "content", "Looks good"));
        assertEquals(400, send(host, "anna", "PUT", REST + "/comment", form("commentId", thread.get("id").getAsString(), "content", "Changed")).statusCode());
        assertTrue(comments("anna", plan).toString().contains("\"content\":\"Looks good\""));
        // Two comments remain: the opening one and the reply.
        assertEquals(2, comments("anna", plan).size());

        // canAdd and canView answer with a bare true or false body. canView is checked per
        // category, so a user missing from the restricted category's user list is refused only for
        // that category.
        assertEquals("true", send(host, "anna", "GET", REST + "/comment/canAdd?issueKey=SUP-1", null).body());
        assertEquals("false", send(host, "ivan", "GET", REST + "/comment/canAdd?issueKey=SUP-1", null).body());
        assertEquals("true", send(host, "ivan", "GET", REST + "/comment/canView?issueKey=SUP-1&categoryId=" + general, null).body());
        assertEquals("false", send(host, "ivan", "GET", REST + "/comment/canView?issueKey=SUP-1&categoryId=" + restricted, null).body());

        // Deleting the reply leaves the opening comment. Deleting the whole thread is refused with
        // 400 for the thread's author but succeeds for the scheme's creator, after which the
        // attachment has no comments.
        call(host, "anna", "DELETE", "/comment", form("commentId", String.valueOf(reply)));
        assertEquals(1, comments("anna", plan).size());
        assertEquals(400, send(host, "boris", "DELETE", REST + "/comment/thread", form("threadId", String.valueOf(threadId), "attachId", String.valueOf(plan))).statusCode());
        call(host, "lena", "DELETE", "/comment/thread", form("threadId", String.valueOf(threadId), "attachId", String.valueOf(plan)));
        assertEquals(0, comments("anna", plan).size());
    }

    @Test
    public void aCommentMadeForARevisionIsAThreadDeletedWithItsJiraComment() throws Exception {
        long spec = attachment("anna", "SUP-3", "spec.txt", general);
        long memo = attachment("anna", "SUP-3", "memo.txt", general);
        // A revision comment names the new revision (memo), the parent it joins (spec) and the
        // document name. It posts a Jira issue comment and also opens a thread on the revision
        // with the same text.
        call(host, "anna", "POST", "/attachments/revision-comment", form("attachmentId", String.valueOf(memo), "commentContent", "memo joins the spec",
                "catId", String.valueOf(general), "parent", String.valueOf(spec), "documentName", "Spec"));
        Comments jiraComments = host.getComponent(Comments.class);
        assertEquals("memo joins the spec", jiraComments.getComments(host.getIssues().getIssueObject("SUP-3")).get(0).getBody());
        JsonObject comment = comments("anna", memo).get(0).getAsJsonObject();
        assertEquals("memo joins the spec", comment.get("content").getAsString());

        // Deleting that thread comment also removes the linked Jira comment, leaving the issue
        // with none.
        call(host, "anna", "DELETE", "/comment", form("commentId", comment.get("id").getAsString()));
        assertEquals(0, jiraComments.getComments(host.getIssues().getIssueObject("SUP-3")).size());
    }

    @Test
    public void watchersWhoMaySeeTheCategoryAndMentionedUsersAreMailed() throws Exception {
        long report = attachment("anna", "SUP-2", "report.txt", general);
        // The mail count is taken before commenting, so only mails caused by this comment are
        // read.
        int mark = host.getComponent(HostMailServer.class).getMailFiles().size();
        call(host, "anna", "POST", "/comment/thread", form("attachId", String.valueOf(report), "content", "[~lena] please check the figures"));
        StringBuilder bodies = new StringBuilder();
        // Three mails are expected: two new-comment notices and one mention notice for the user
        // named with [~lena]. Each subject carries the issue key, the file name and the threadId,
        // and the threadId is read from the listing each time.
        assertEquals("[anna@example.com: (SUP-2) New comment on report.txt (thread " + comments("anna", report).get(0).getAsJsonObject().get("threadId")
                + "), boris@example.com: (SUP-2) New comment on report.txt (thread " + comments("anna", report).get(0).getAsJsonObject().get("threadId")
                + "), lena@example.com: (SUP-2) You were mentioned in a comment on report.txt (thread " + comments("anna", report).get(0).getAsJsonObject().get("threadId") + ")]",
                mails(mark, bodies).toString());
        // The mention body names the author, the file and its category, and the mail includes an
        // image/png part.
        assertTrue(bodies.toString().contains("<b>Anna Operator</b> mentioned you on <b>report.txt</b> (General)"));
        assertTrue(bodies.toString().contains("Content-Type: image/png"));

        // Only one user may see the restricted category, and that user uploaded the file. So
        // commenting there yields exactly one mail, to the uploader, and nobody else is notified.
        long secret = attachment("anna", "SUP-2", "secret.txt", restricted);
        mark = host.getComponent(HostMailServer.class).getMailFiles().size();
        call(host, "anna", "POST", "/comment/thread", form("attachId", String.valueOf(secret), "content", "only for me"));
        assertEquals(1, mails(mark, new StringBuilder()).size());
        assertTrue(mails(mark, new StringBuilder()).get(0).startsWith("anna@example.com: "));
    }
}
