package standin.jira;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

/* Jira's attachment service: deletes an attachment when the context's user may delete all attachments of the issue, or
   their own ones and is its author, and the issue is editable; otherwise the reason goes to the context's errors. */
public class HostAttachmentService implements AttachmentService {
    private final Attachments attachments;
    private final Issues issues;
    private final PermissionManager permissionManager;

    public HostAttachmentService(Attachments attachments, Issues issues, PermissionManager permissionManager) {
        this.attachments = attachments;
        this.issues = issues;
        this.permissionManager = permissionManager;
    }

    @Override
    public void delete(JiraServiceContext context, Long attachmentId) {
        ApplicationUser user = context.getLoggedInApplicationUser();
        HostAttachment attachment = attachments.getAttachment(attachmentId);
        HostIssue issue = attachment == null ? null : attachment.getIssue();
        if (issue == null) {
            context.getErrorCollection().addErrorMessage("Cannot delete attachment with id '" + attachmentId + "': it does not exist.");
            return;
        }
        boolean mayDelete = permissionManager.hasPermission(ProjectPermissions.DELETE_ALL_ATTACHMENTS, issue, user)
                || user != null && user.getKey().equals(attachment.getAuthorKey())
                && permissionManager.hasPermission(ProjectPermissions.DELETE_OWN_ATTACHMENTS, issue, user);
        if (!mayDelete) {
            context.getErrorCollection().addErrorMessage("You do not have permission to delete attachment with id '" + attachmentId + "'.");
            return;
        }
        if (!issues.isEditable(issue)) {
            context.getErrorCollection().addErrorMessage("You cannot delete attachments of issue " + issue.getKey() + " in its current workflow state.");
            return;
        }
        attachments.delete(attachment, user);
    }
}
