/*
 * Narrows the recipients of an issue notification to the users allowed to see the attachment a
 * comment refers to. getPermittedIssueWatchers gets the event's recipients from the notification
 * scheme and passes them to filterPermittedRecipients. That method loads the comment's attachment
 * and its issue, then looks up the attachment's category. It drops recipients who lack project
 * browse permission or issue security level access, and keeps those the category permission check
 * accepts.
 */
package com.norvonex.jira.attachcategory.mail;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.comment.entity.SmartComment;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailCommentPermissionHelper {
    private SmartPermissionManager smartPermissionManager;
    private IssueAttachmentService issueAttachmentService;
    private AttachmentManager attachmentManager;
    private PermissionManager permissionManager;
    private IssueSecuritySchemeManager issueSecuritySchemeManager;
    private NotificationSchemeManager notificationSchemeManager;

    @Autowired
    public MailCommentPermissionHelper(SmartPermissionManager smartPermissionManager,
                                       IssueAttachmentService issueAttachmentService,
                                       @ComponentImport AttachmentManager attachmentManager,
                                       @ComponentImport PermissionManager permissionManager,
                                       @ComponentImport IssueSecuritySchemeManager issueSecuritySchemeManager,
                                       @ComponentImport NotificationSchemeManager notificationSchemeManager) {
        this.smartPermissionManager = smartPermissionManager;
        this.issueAttachmentService = issueAttachmentService;
        this.attachmentManager = attachmentManager;
        this.permissionManager = permissionManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
        this.notificationSchemeManager = notificationSchemeManager;
    }

    public List<NotificationRecipient> getPermittedIssueWatchers(SmartComment smartComment, IssueEvent issueEvent) {
        return filterPermittedRecipients(smartComment, notificationSchemeManager.getRecipients(issueEvent));
    }

    /**
     * Returns a new list in the set's iteration order, and it is empty whenever the attachment has
     * no category. Note that allRecipients itself is pruned in place by the browse check.
     */
    public List<NotificationRecipient> filterPermittedRecipients(SmartComment comment, Set<NotificationRecipient> allRecipients) {
        // The issue is taken from the attachment rather than from the event, so the permission
        // checks apply to the issue the attachment belongs to.
        Attachment attachment = attachmentManager.getAttachment(comment.getAttachmentId());
        Issue issue = attachment.getIssue();
        List<NotificationRecipient> permittedRecipients = new LinkedList<>();
        // If no category id is present the lambda never runs and nobody is returned, so comments
        // on uncategorised attachments notify no one through this path.
        issueAttachmentService.getAttachmentCategoryId(issue, attachment.getId())
                .ifPresent(
                        categoryId -> {
                            Set<NotificationRecipient> recipientWithBrowsePermission = removeRecipientWithoutBrowsePermission(allRecipients, issue);
                            for (NotificationRecipient recipient : recipientWithBrowsePermission) {
                                // Category permission is checked per recipient after the cheaper
                                // project and security checks have already removed users.
                                if (smartPermissionManager.isUserPermitted(issue, categoryId, recipient.getUser())) {
                                    permittedRecipients.add(recipient);
                                }
                            }
                        }
                );
        return permittedRecipients;
    }

    /**
     * Removes entries from the given set and returns that same set, so the set must support
     * removal. Removing through the iterator keeps the loop from failing with a concurrent
     * modification error.
     */
    private Set<NotificationRecipient> removeRecipientWithoutBrowsePermission(Set<NotificationRecipient> issueWatchers,
                                                                             Issue issue) {
        Iterator<NotificationRecipient> iterator = issueWatchers.iterator();
        Project project = issue.getProjectObject();
        while (iterator.hasNext()) {
            ApplicationUser recipient = iterator.next().getUser();
            // Because of short-circuit evaluation, the security level is only checked for users
            // who can browse the project. Failing either check removes the recipient.
            if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, recipient) ||
                    !issueSecuritySchemeManager.hasSecurityLevelAccess(issue, recipient)) {
                iterator.remove();
            }
        }
        return issueWatchers;
    }
}
