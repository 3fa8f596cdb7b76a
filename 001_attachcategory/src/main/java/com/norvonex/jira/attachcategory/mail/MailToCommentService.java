/*
 * Posts a copy of an outgoing email as a comment on an issue. postEmailAsComment checks the
 * email's copy-to-comments flag and the user's comment permission. It then renders a Velocity
 * template from the email parameters, the combined recipient list, the attachments and the i18n
 * resolver, and creates the comment as that user.
 */
package com.norvonex.jira.attachcategory.mail;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.velocity.VelocityManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailToCommentService {

    private CommentManager commentManager;
    private VelocityManager velocityManager;
    private PermissionManager permissionManager;
    private I18nResolver i18n;

    @Autowired
    public MailToCommentService(@ComponentImport CommentManager commentManager,
                                @ComponentImport VelocityManager velocityManager,
                                @ComponentImport PermissionManager permissionManager,
                                @ComponentImport I18nResolver i18n) {
        this.commentManager = commentManager;
        this.velocityManager = velocityManager;
        this.permissionManager = permissionManager;
        this.i18n = i18n;
    }

    public void postEmailAsComment(Issue issue, ApplicationUser user, EmailParams emailParams, Collection<Attachment> attachments) {
        // legacy numeric permission id for commenting on issues
        if (emailParams.isCopyOfEmailToComments() && permissionManager.hasPermission(15, issue, user)) {
            // Rendering happens only after both checks pass, so an unrequested or refused copy
            // does no template work and creates nothing.
            String body = renderTemplateComment(emailParams, attachments);
            // The false argument is CommentManager's dispatch-event flag for the new comment.
            commentManager.create(issue, user, body, false);
        }
    }

    private String renderTemplateComment(EmailParams emailParams, Collection<Attachment> attachments) {
        Map<String, Object> contextParams = new HashMap<>();

        // These keys are the names the template reads, so renaming one changes what the rendered
        // comment can show.
        contextParams.put("allEmails", collectAllEmails(emailParams));
        contextParams.put("emailParams", emailParams);
        contextParams.put("attachments", attachments);
        contextParams.put("i18n", i18n);
        return velocityManager.getEncodedBody("vm/email/", "email-attachments-sent.vm", "UTF-8", contextParams);
    }

    /**
     * Joins the To, Cc and Bcc fields with commas and skips empty ones, so no doubled or trailing
     * comma appears; for To "a", Cc "" and Bcc "b" the result is "a,b".
     */
    private String collectAllEmails(EmailParams emailParams) {
        return Stream.of(emailParams.getTo(), emailParams.getCc(), emailParams.getBcc())
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(","));
    }

}
