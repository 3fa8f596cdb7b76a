/*
 * Queues outgoing emails through Jira's mail queue. send builds one related multipart from an HTML
 * body and the parts held by a MailAttachManagerImpl, then queues an email per notification
 * recipient. sendAttachmentsToEmail queues a plain-text message carrying issue attachments. It
 * then saves recipient addresses that match no Jira user in the sender's user settings, and posts
 * the email as a comment on the issue.
 */
package com.norvonex.jira.attachcategory.mail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;
import com.norvonex.jira.attachcategory.ao.service.UserSettingsService;
import com.norvonex.jira.attachcategory.util.SmartUserUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailSender {
    private static Logger log = LoggerFactory.getLogger(MailSender.class);

    private MailQueue mailQueue;
    private MailUtils mailUtil;
    private UserSettingsService userSettingsService;
    private MailToCommentService mailToCommentService;

    @Autowired
    public MailSender(@ComponentImport MailQueue mailQueue,
                      MailUtils mailUtil,
                      UserSettingsService userSettingsService,
                      MailToCommentService mailToCommentService) {
        this.mailQueue = mailQueue;
        this.mailUtil = mailUtil;
        this.userSettingsService = userSettingsService;
        this.mailToCommentService = mailToCommentService;
    }

    /**
     * The multipart is built once, and the same object is set on every recipient's email. Any
     * exception is logged and swallowed, so emails queued before a failure stay queued and the
     * caller is not told.
     */
    public void send(List<NotificationRecipient> recipients, ApplicationUser author, String subject, MailAttachManagerImpl mailAttachmentsManager, String body) {
        try {
            String from = mailUtil.getDefaultSMTPFromOrAuthorEmail(author);
            String fromName = mailUtil.getFromNameForUser(author);
            Multipart multipart = buildMailWithAttachments(mailAttachmentsManager, body);
            for (NotificationRecipient recipient : recipients) {
                Email email = new Email(recipient.getEmail());
                email.setSubject(subject);
                email.setFrom(from);
                email.setFromName(fromName);
                email.setMimeType("text/html");
                email.setMultipart(multipart);
                mailQueue.addItem(
                        new SingleMailQueueItem(
                                email
                        )
                );
            }
        } catch (Exception e) {
            log.error("Cannot send email notification.", e);
        }
    }

    /**
     * A blank To address returns before anything is queued, saved or commented. Reading attachment
     * files and building parts can throw before queueing. A failure in the steps after queueing
     * leaves the mail already queued.
     */
    public void sendAttachmentsToEmail(Issue issue, EmailParams emailParams, ApplicationUser user, Collection<Attachment> attachmentList) throws MessagingException, IOException {
        if (emailParams.isToBlank()) {
            return;
        }
        Email email = new Email(emailParams.getTo())
                .setMimeType("text/plain")
                .setFrom(mailUtil.getDefaultSMTPFromOrAuthorEmail(user))
                .setReplyTo(mailUtil.getReplyTo(user))
                .setFromName(user.getDisplayName())
                .setSubject(emailParams.getSubject())
                .setBody(emailParams.getMessage())
                .setCc(emailParams.getCc())
                .setBcc(emailParams.getBcc());

        // A multipart is built when there are attachments or when sending without attachments is
        // requested. Otherwise the email keeps its plain body.
        if (!attachmentList.isEmpty() || emailParams.isSendWithoutAttachments()) {
            Multipart multipart = new MimeMultipart();
            // Move the text body into the first, inline part of the multipart
            if (StringUtils.isNotBlank(email.getBody())) {
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                String mimeTypeAndEncoding = email.getMimeType();
                // Example: with text/plain and an encoding of UTF-8, the part type becomes
                // "text/plain; charset=UTF-8". A null encoding leaves the bare MIME type.
                String encoding = email.getEncoding();
                if (encoding != null) {
                    mimeTypeAndEncoding = mimeTypeAndEncoding + "; charset=" + encoding + "";
                }
                messageBodyPart.setContent(email.getBody(), mimeTypeAndEncoding);
                messageBodyPart.setDisposition(Part.INLINE);
                multipart.addBodyPart(messageBodyPart, 0);
                // The body is cleared because it now lives in the first part of the multipart.
                email.setBody(null);
            }

            for (Attachment attachment : attachmentList) {
                MimeBodyPart part = new MimeBodyPart();

                // Each attachment file is read fully into memory and sent with its stored MIME
                // type. The file name is encoded as UTF-8 MIME text so that non-ASCII names
                // survive in headers.
                File file = AttachmentUtils.getAttachmentFile(attachment);
                byte[] resource = Files.readAllBytes(file.toPath());
                DataSource source = new ByteArrayDataSource(resource, attachment.getMimetype());

                part.setDataHandler(new DataHandler(source));
                part.addHeader("Content-Type", attachment.getMimetype());
                part.setFileName(MimeUtility.encodeText(attachment.getFilename(), "UTF-8", null));
                part.setDisposition(Part.ATTACHMENT);
                multipart.addBodyPart(part);
            }
            email.setMultipart(multipart);
        }
        mailQueue.addItem(
                new SingleMailQueueItem(
                        email
                )
        );
        // Addresses from To, CC and BCC are split on commas and trimmed. Each one that matches no
        // Jira user's email goes once into a set, which is saved under the sender's key.
        List<String> mails = Lists.newArrayList(emailParams.getTo().split(","));
        if (emailParams.isCCNotBlank()) {
            mails.addAll(Arrays.asList(emailParams.getCc().split(",")));
        }
        if (emailParams.isBCCNotBlank()) {
            mails.addAll(Arrays.asList(emailParams.getBcc().split(",")));
        }
        Set<String> newMails = new HashSet<>();
        Collection<ApplicationUser> users = ComponentAccessor.getUserManager().getAllApplicationUsers();
        for (String mail : mails) {
            if (SmartUserUtil.getUserByEmailFromCollection(users, mail.trim()) == null) {
                newMails.add(mail.trim());
            }
        }
        if (!newMails.isEmpty()) {
            userSettingsService.addMails(user.getKey(), newMails);
        }

        // Runs only after the email has been handed to the queue.
        mailToCommentService.postEmailAsComment(issue, user, emailParams, attachmentList);
    }

    /**
     * The HTML is always the first part of the related multipart, followed by the parts the
     * attachment manager builds. A MessagingException is logged, and the multipart built so far is
     * returned.
     */
    private Multipart buildMailWithAttachments(MailAttachManagerImpl attachmentsManager, String htmlText) {
        MimeMultipart multipart = new MimeMultipart("related");
        BodyPart messageBodyPart = new MimeBodyPart();
        try {
            messageBodyPart.setContent(htmlText, "text/html; charset=utf-8");
            multipart.addBodyPart(messageBodyPart);

            Iterable<BodyPart> bodyParts = attachmentsManager.buildAttachmentsBodyParts();
            for (BodyPart bodyPart : bodyParts) {
                multipart.addBodyPart(bodyPart);
            }
        } catch (MessagingException e) {
            log.error("Can not create mail with attachments in a body", e);
        }
        return multipart;
    }

}
