/*
 * Answers the attachment-category plugin's permission questions about users, issues, projects,
 * attachments, comments and schemes. Most checks delegate to Jira's permission, global permission
 * and comment permission managers, and attachment edit and delete checks also require the issue to
 * be editable. Category checks combine the project scheme that SchemeCategoryManager supplies for
 * an issue and user with the category SmartAttachmentManager records for an attachment. An issue
 * without a scheme is treated as unrestricted. Comment checks branch on whether the stored
 * AOSmartComment has a Jira comment id: linked ones are checked against the Jira comment, unlinked
 * ones against the stored author key.
 */
package com.norvonex.jira.attachcategory.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentManager;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartComment;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.BaseScheme;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.ProjectScheme;
import com.norvonex.jira.attachcategory.scheme.rest.view.update.SchemeUpdateEntity;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartPermissionManager {

    private IssueManager issueManager;
    private GlobalPermissionManager globalPermissionManager;
    private ProjectManager projectManager;
    private PermissionManager permissionManager;
    private SchemeCategoryManager schemeCategoryManager;
    private SmartAttachmentManager smartAttachmentManager;
    private CommentPermissionManager commentPermissionManager;
    private CommentManager commentManager;
    private AttachmentManager attachmentManager;

    @Autowired
    public SmartPermissionManager(@ComponentImport IssueManager issueManager,
                                  @ComponentImport GlobalPermissionManager globalPermissionManager,
                                  @ComponentImport ProjectManager projectManager,
                                  @ComponentImport PermissionManager permissionManager,
                                  SchemeCategoryManager schemeCategoryManager,
                                  SmartAttachmentManager smartAttachmentManager,
                                  @ComponentImport CommentPermissionManager commentPermissionManager,
                                  @ComponentImport CommentManager commentManager,
                                  @ComponentImport AttachmentManager attachmentManager) {
        this.issueManager = issueManager;
        this.globalPermissionManager = globalPermissionManager;
        this.commentManager = commentManager;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.schemeCategoryManager = schemeCategoryManager;
        this.smartAttachmentManager = smartAttachmentManager;
        this.commentPermissionManager = commentPermissionManager;
        this.attachmentManager = attachmentManager;
    }

    /**
     * A null project or user gives false without asking the permission manager.
     */
    public boolean isProjectAdmin(Project project, ApplicationUser user) {
        return project != null && user != null
                && permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
    }

    /**
     * Checks run from system admin to global admin to project admin and stop at the first that
     * passes.
     */
    public boolean hasAdminPermission(ApplicationUser user, @Nonnull Project project) {
        return isSystemAdmin(user)
                || isAdminister(user)
                || permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
    }

    private boolean isAdminister(ApplicationUser user) {
        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    public boolean isSystemAdmin(ApplicationUser user) {
        return globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }

    /**
     * Project-level admin rights are enough only when the update names exactly one existing
     * project and the user is not null. Zero or several project ids, such as [10, 11], or an
     * unknown project, fall through to requiring system admin.
     */
    public boolean canUpdateScheme(ApplicationUser user, SchemeUpdateEntity updateEntity) {
        List<Long> jiraProjectIds = updateEntity.getEntity().getJiraProjectIds();
        if (jiraProjectIds.size() == 1) {
            Project project = projectManager.getProjectObj(jiraProjectIds.get(0));
            if (project != null && user != null) {
                return hasAdminPermission(user, project);
            }
        }
        return isSystemAdmin(user);
    }

    /**
     * Passes the issue looked up by key straight to the Issue overload.
     */
    public boolean canViewIssue(String issueKey, ApplicationUser user) {
        return canViewIssue(issueManager.getIssueObject(issueKey), user);
    }

    public boolean canViewIssue(Issue issue, ApplicationUser user) {
        return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
    }

    public boolean canEditIssue(Issue issue, ApplicationUser user) {
        return permissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, issue, user);
    }

    public boolean canAddComments(Issue issue, ApplicationUser user) {
        return permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, issue, user);
    }

    public boolean canAddComments(Issue issue) {
        return canAddComments(issue, getCurrentUser());
    }

    public boolean canEditAttachments(String issueKey, ApplicationUser user) {
        return canEditAttachments(issueManager.getIssueObject(issueKey), user);
    }

    /**
     * Both conditions must hold: the issue must be in an editable state and the user must have the
     * create-attachments permission.
     */
    public boolean canEditAttachments(Issue issue, ApplicationUser user) {
        return issueManager.isEditable(issue) &&
                permissionManager.hasPermission(ProjectPermissions.CREATE_ATTACHMENTS, issue, user);
    }

    public boolean canDeleteAttachment(Attachment attachment, ApplicationUser user) {
        Issue issue = attachment.getIssue();
        // && binds tighter than ||, so delete-all alone suffices, while delete-own also needs a
        // non-null user whose key equals the attachment's author key; both cases still require the
        // issue to be editable.
        return issueManager.isEditable(issue) &&
                (permissionManager.hasPermission(ProjectPermissions.DELETE_ALL_ATTACHMENTS, issue, user)
                        || permissionManager.hasPermission(ProjectPermissions.DELETE_OWN_ATTACHMENTS, issue, user)
                        && user != null && Objects.equals(attachment.getAuthorKey(), user.getKey()));
    }

    /**
     * Every attachment must pass; an empty collection returns true.
     */
    public boolean canDeleteAttachments(Collection<Attachment> attachments, ApplicationUser user) {
        return attachments.stream().allMatch(attachment -> canDeleteAttachment(attachment, user));
    }

    /**
     * With no project scheme for this issue and user the answer is true; with one, the category id
     * must be among the scheme's categories.
     */
    public boolean isUserPermitted(Issue issue, Integer categoryId, ApplicationUser user) {
        return schemeCategoryManager.getProjectScheme(issue, user)
                .map(scheme -> getCategory(scheme, categoryId).isPresent())
                .orElse(true);
    }

    /**
     * A non-null Jira comment id routes to Jira's own edit check for that comment; otherwise the
     * plugin's author-based rule is used.
     */
    public boolean canEditComment(AOSmartComment aoSmartComment, ApplicationUser currentUser) {
        if (aoSmartComment.getJiraCommentId() != null) {
            return canEditJiraComment(currentUser, commentManager.getCommentById(aoSmartComment.getJiraCommentId()));
        } else {
            return canEditSmartComment(currentUser, aoSmartComment);
        }
    }

    private boolean canEditJiraComment(ApplicationUser currentUser, Comment comment) {
        return commentPermissionManager.hasEditPermission(currentUser, comment);
    }

    private boolean canEditSmartComment(ApplicationUser currentUser, AOSmartComment aoSmartComment) {
        // A missing user or a missing author key can never edit.
        if (currentUser == null || aoSmartComment.getAuthorKey() == null) {
            return false;
        }

        ApplicationUser author = ComponentAccessor.getUserManager().getUserByKey(aoSmartComment.getAuthorKey());
        Issue issue = issueManager.getIssueObject(aoSmartComment.getIssueId());
        // The author needs edit-own or edit-all. Anyone else needs edit-all, and that includes the
        // case where the author key no longer resolves to a user.
        if (isAuthor(author, currentUser)) {
            return commentPermissionManager.hasEditOwnPermission(currentUser, issue) || commentPermissionManager.hasEditAllPermission(currentUser, issue);
        } else {
            return commentPermissionManager.hasEditAllPermission(currentUser, issue);
        }
    }

    /**
     * A null author never matches, so an unresolved author is treated as someone else.
     */
    private boolean isAuthor(ApplicationUser author, ApplicationUser currentUser) {
        return author != null && author.equals(currentUser);
    }

    public boolean canDeleteComment(AOSmartComment aoSmartComment, ApplicationUser currentUser) {
        // The issue is resolved up front because both delete paths check permissions against it.
        Issue issue = issueManager.getIssueObject(aoSmartComment.getIssueId());
        if (aoSmartComment.getJiraCommentId() != null) {
            return canDeleteJiraComment(currentUser, issue, commentManager.getCommentById(aoSmartComment.getJiraCommentId()));
        } else {
            return canDeleteSmartComment(currentUser, aoSmartComment, issue);
        }
    }

    private boolean canDeleteJiraComment(ApplicationUser currentUser, Issue issue, Comment comment) {
        // The author comes from the Jira comment itself, not from the stored author key.
        ApplicationUser author = comment.getAuthorApplicationUser();
        if (isAuthor(author, currentUser)) {
            return commentPermissionManager.hasDeleteOwnPermission(currentUser, issue)
                    || commentPermissionManager.hasDeleteAllPermission(currentUser, issue);
        } else {
            return commentPermissionManager.hasDeleteAllPermission(currentUser, issue);
        }
    }

    private boolean canDeleteSmartComment(ApplicationUser currentUser, AOSmartComment aoSmartComment, Issue issue) {
        // As with editing, the author may delete with delete-own or delete-all, and others need
        // delete-all.
        ApplicationUser author = ComponentAccessor.getUserManager().getUserByKey(aoSmartComment.getAuthorKey());
        if (Objects.equals(currentUser, author)) {
            return commentPermissionManager.hasDeleteOwnPermission(currentUser, issue)
                    || commentPermissionManager.hasDeleteAllPermission(currentUser, issue);
        } else {
            return commentPermissionManager.hasDeleteAllPermission(currentUser, issue);
        }
    }

    public boolean canDeleteAllComments(ApplicationUser currentUser, Issue issue) {
        return commentPermissionManager.hasDeleteAllPermission(currentUser, issue);
    }

    public boolean canDeleteAllComments(Issue issue) {
        return canDeleteAllComments(getCurrentUser(), issue);
    }

    /**
     * No scheme means unrestricted download. With a scheme, an attachment without a category is
     * refused, and one with a category is allowed only if that id is in the scheme's list; for
     * scheme categories 1 and 2, an attachment in category 3 gives false.
     */
    public boolean canDownloadAttachment(Attachment attachment, ApplicationUser user) {
        Issue issue = attachment.getIssue();
        return schemeCategoryManager.getProjectScheme(issue, user)
                .map(scheme -> smartAttachmentManager.getAttachmentCategoryId(issue, attachment.getId())
                        .map(categoryId -> scheme.getCategories().stream()
                                .anyMatch(category -> category.getId().equals(categoryId)))
                        .orElse(false))
                .orElse(true);
    }

    /**
     * Resolves the attachment by id and reuses the attachment overload.
     */
    public boolean canDownloadAttachment(Long attachmentId, ApplicationUser user) {
        Attachment attachment = attachmentManager.getAttachment(attachmentId);
        return canDownloadAttachment(attachment, user);
    }

    /**
     * The logged-in user of the current request, used by the overloads that take no user.
     */
    private ApplicationUser getCurrentUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    /**
     * Returns the first category whose id equals categoryId, or empty when none matches.
     */
    private Optional<Category> getCategory(ProjectScheme scheme, int categoryId) {
        return Optional.of(scheme)
                .map(BaseScheme::getCategories)
                .flatMap(list -> list.stream().filter(c -> c.getId().equals(categoryId)).findFirst());
    }

}
