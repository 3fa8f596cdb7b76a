/*
 * Sends SUP-1's attachments by e-mail through /attachments/send/mail and checks three effects: the
 * mail written by HostMailServer, the optional copy as an issue comment, and the remembered
 * recipient addresses returned by autocomplete. Setup creates a scheme for project 10000 and
 * uploads offer.txt to SUP-1 as anna. The single test then runs four sends in order. Each check
 * reads the last mail file, and the comment count carries over between steps, so the assertions
 * depend on the sends before them.
 */
package com.norvonex.jira.attachcategory.mail;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.attach;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static org.junit.Assert.assertEquals;

import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;
import standin.jira.Comments;
import standin.jira.HostMailServer;

public class SendAttachmentsTest {
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
        call(host, "lena", "POST", "/scheme", "{\"name\":\"Support\",\"projectId\":10000,\"thumbnailSize\":200,\"formFieldType\":1,\"categories\":["
                + "{\"name\":\"General\",\"basic\":true,\"issueTypes\":[],\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}}]}");
        // The later send refers to this upload as attachment id 10000.
        attach(host, "anna", "SUP-1", "offer.txt", "the offer");
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /* recipients, subject and the parts (text, then file names) of the last mail */
    private static String lastMail() throws Exception {
        List<File> mails = host.getComponent(HostMailServer.class).getMailFiles();
        // Takes the last file in the server's list and parses it as MIME without a mail session.
        MimeMessage message = new MimeMessage(null, new FileInputStream(mails.get(mails.size() - 1)));
        List<String> shown = new ArrayList<>();
        // Recipients are listed in the order getAllRecipients returns them, so To comes before Cc
        // here.
        for (javax.mail.Address recipient : message.getAllRecipients()) {
            shown.add(recipient.toString());
        }
        shown.add(message.getSubject());
        // Casting to Multipart assumes every mail is multipart, which the check below also expects
        // for the send without attachments.
        Multipart parts = (Multipart) message.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            Part part = parts.getBodyPart(i);
            // Parts with a file name are shown by that name; the others by their trimmed text,
            // which here is the message body.
            shown.add(part.getFileName() != null ? part.getFileName() : part.getContent().toString().trim());
        }
        return String.join(" | ", shown);
    }

    @Test
    public void attachmentsAreMailedAndTheAddressesRemembered() throws Exception {
        // First send: one attachment, one To and one Cc address, no Bcc, and a copy requested as a
        // comment.
        call(host, "anna", "POST", "/attachments/send/mail", form("issueKey", "SUP-1", "subject", "Our offer", "message", "Please see the offer",
                "ids", "10000", "to", "client@example.org", "cc", "boss@example.org", "bcc", "", "sendWithoutAttachments", "false", "copyOfEmailToComments", "true"));
        assertEquals("client@example.org | boss@example.org | Our offer | Please see the offer | offer.txt", lastMail());
        // The comment names the To and Cc addresses joined by a comma, puts the subject in
        // asterisks, and links the file as [^offer.txt].
        assertEquals("Sent by e-mail to client@example.org,boss@example.org\n*Our offer*\nPlease see the offer\nAttachments: [^offer.txt]",
                host.getComponent(Comments.class).getComments(host.getIssues().getIssueObject("SUP-1")).get(0).getBody().trim());
        // Autocomplete finds the To address of the earlier send when given the prefix "client".
        assertEquals("{\"mails\":[\"client@example.org\"]}", call(host, "anna", "GET", "/attachments/autocomplete?query=client", null).toString());

        // Sent without ids and with sendWithoutAttachments true, so the mail carries only the
        // text; no comment copy is asked for.
        call(host, "anna", "POST", "/attachments/send/mail", form("issueKey", "SUP-1", "subject", "Reminder", "message", "Any news?",
                "to", "client@example.org", "cc", "", "bcc", "", "sendWithoutAttachments", "true", "copyOfEmailToComments", "false"));
        assertEquals("client@example.org | Reminder | Any news?", lastMail());
        // Still one comment, because only the first send asked for a copy.
        assertEquals(1, host.getComponent(Comments.class).getComments(host.getIssues().getIssueObject("SUP-1")).size());

        for (String to : new String[]{java.util.stream.IntStream.rangeClosed(1, 50).mapToObj(i -> "a" + i + "@example.org").collect(java.util.stream.Collectors.joining(",")), "new@example.org"}) {
            call(host, "anna", "POST", "/attachments/send/mail", form("issueKey", "SUP-1", "subject", "News", "message", "News", "to", to, "cc", "", "bcc", "",
                    "sendWithoutAttachments", "true", "copyOfEmailToComments", "false"));
        }
        // After those fifty addresses, the address sent last is still found by its prefix.
        assertEquals("{\"mails\":[\"new@example.org\"]}", call(host, "anna", "GET", "/attachments/autocomplete?query=new", null).toString());
    }
}
