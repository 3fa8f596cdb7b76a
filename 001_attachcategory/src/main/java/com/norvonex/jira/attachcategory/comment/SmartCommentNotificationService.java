/*
 * Sends email notifications when a smart comment is added. notifyOnCommentAdded resolves the
 * author, builds a commented issue event, collects watchers permitted to see it and users
 * mentioned in the comment, and drops the mentioned users from the watcher list. It then sends up
 * to two mails: one to mentioned users, rendered by getRenderedCommentAndMailAttachManager, and
 * one to the remaining watchers, rendered by getRenderedThreadAndMailAttachManager. Each subject
 * is localised text built from the issue key, attachment file name and thread id. Each body and
 * its attachment manager arrive as one pair that is handed to MailSender.
 */
package com.norvonex.jira.attachcategory.comment;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.norvonex.jira.attachcategory.comment.entity.SmartComment;
import com.norvonex.jira.attachcategory.event.IssueEventService;
import com.norvonex.jira.attachcategory.mail.MailAttachManagerImpl;
import com.norvonex.jira.attachcategory.mail.MailCommentPermissionHelper;
import com.norvonex.jira.attachcategory.mail.MailCommentRenderHelper;
import com.norvonex.jira.attachcategory.mail.MailSender;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartCommentNotificationService {
    /**
     * Subject keys; both texts receive three arguments in this order: issue key, attachment file
     * name, thread id.
     */
    private final String COMMENT_ADDED_SUBJECT_I18N_KEY = "attach.cat.email.comment-added.subject";
    private final String COMMENT_MENTIONED_SUBJECT_I18N_KEY = "attach.cat.email.comment-mentioned.subject";

    private MailSender mailSender;
    private AttachmentManager attachmentManager;
    private UserManager userManager;
    private IssueEventService issueEventService;
    private I18nResolver i18n;
    private MailCommentRenderHelper mailCommentRenderHelper;
    private MailCommentPermissionHelper mailCommentPermissionHelper;

    @Autowired
    public SmartCommentNotificationService(
            MailSender mailSender,
            @ComponentImport AttachmentManager attachmentManager,
            @ComponentImport UserManager userManager,
            IssueEventService issueEventService,
            @ComponentImport I18nResolver i18n,
            MailCommentRenderHelper mailCommentRenderHelper,
            MailCommentPermissionHelper mailCommentPermissionHelper) {
        this.mailSender = mailSender;
        this.attachmentManager = attachmentManager;
        this.userManager = userManager;
        this.issueEventService = issueEventService;
        this.i18n = i18n;
        this.mailCommentRenderHelper = mailCommentRenderHelper;
        this.mailCommentPermissionHelper = mailCommentPermissionHelper;
    }

    public void notifyOnCommentAdded(SmartComment smartComment) {
        ApplicationUser author = getCommentAuthor(smartComment);
        // The event carries the issue and the author; it drives the watcher permission filter and
        // supplies the issue key for subjects.
        IssueEvent issueEvent = issueEventService.createIssueEventCommented(smartComment.getIssueId(), author);

        List<NotificationRecipient> issueWatchers = mailCommentPermissionHelper.getPermittedIssueWatchers(smartComment, issueEvent);
        // removeAll below changes the watcher list in place, so the list from the permission
        // helper must be mutable, and matching relies on NotificationRecipient equality.
        List<NotificationRecipient> mentionedIssueWatchers = mailCommentRenderHelper.getMentionedRecipients(smartComment);

        // mentioned users get the mention mail only, not the watcher mail as well
        issueWatchers.removeAll(mentionedIssueWatchers);

        // Mention mail is sent first; each sender returns early on an empty list, so a comment
        // without mentions sends only the watcher mail, and one whose mentions cover every watcher
        // sends only the mention mail.
        sendEmailsToMentionedUsers(smartComment, issueEvent, author, mentionedIssueWatchers);
        sendEmailsToIssueWatchers(smartComment, issueEvent, author, issueWatchers);
    }

    private void sendEmailsToMentionedUsers(SmartComment smartComment, IssueEvent issueEvent,
                                            ApplicationUser author, List<NotificationRecipient> mentionedIssueWatchers) {
        // Returning here also skips the subject lookup and body rendering when nobody is
        // mentioned.
        if (mentionedIssueWatchers.isEmpty()) {
            return;
        }

        String subject = createEmailSubjectMentioned(smartComment, issueEvent.getIssue().getKey());
        Pair<String, MailAttachManagerImpl> bodyAndMailAttachManager =
                mailCommentRenderHelper.getRenderedCommentAndMailAttachManager(smartComment, issueEvent);
        send(author, mentionedIssueWatchers, bodyAndMailAttachManager, subject);
    }

    private void sendEmailsToIssueWatchers(SmartComment smartComment, IssueEvent issueEvent,
                                           ApplicationUser author, List<NotificationRecipient> issueWatchers) {
        // Same early return as for mentions: no rendering or subject lookup when no watchers
        // remain.
        if (issueWatchers.isEmpty()) {
            return;
        }

        String subject = createEmailSubjectCommentAdded(smartComment, issueEvent.getIssue().getKey());
        Pair<String, MailAttachManagerImpl> bodyAndMailAttachManager =
                mailCommentRenderHelper.getRenderedThreadAndMailAttachManager(smartComment, issueEvent);
        send(author, issueWatchers, bodyAndMailAttachManager, subject);
    }

    /**
     * The pair's key is the body and its value is the attachment manager; each recipient group
     * gets one send call with the author passed along.
     */
    private void send(ApplicationUser author, List<NotificationRecipient> recipients,
                      Pair<String, MailAttachManagerImpl> bodyAndMailAttachManager, String subject) {
        String body = bodyAndMailAttachManager.getKey();
        MailAttachManagerImpl mailAttachManager = bodyAndMailAttachManager.getValue();
        mailSender.send(recipients, author, subject, mailAttachManager, body);
    }

    private String createEmailSubjectMentioned(SmartComment smartComment, String issueKey) {
        return createEmailSubjectForComment(smartComment, issueKey, COMMENT_MENTIONED_SUBJECT_I18N_KEY);
    }

    private String createEmailSubjectCommentAdded(SmartComment smartComment, String issueKey) {
        return createEmailSubjectForComment(smartComment, issueKey, COMMENT_ADDED_SUBJECT_I18N_KEY);
    }

    private String createEmailSubjectForComment(SmartComment smartComment, String issueKey, String i18nKey) {
        // The attachment is looked up by id only for its file name. Example: key ABC-1, file
        // spec.pdf and thread 7 fill the chosen text in that order; the thread id is boxed to fit
        // the Serializable argument array.
        String fileName = attachmentManager.getAttachment(smartComment.getAttachmentId()).getFilename();
        return i18n.getText(i18nKey,
                new Serializable[]{issueKey, fileName, Integer.valueOf(smartComment.getThreadId())});
    }

    /**
     * The author is found by the profile's username, not by user key.
     */
    private ApplicationUser getCommentAuthor(SmartComment smartComment) {
        return userManager.getUserByName(smartComment.getAuthor().getUsername());
    }
}
