package standin.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.Set;

/* The stand-in's permissions, one fixed scheme over the host's groups and project roles:
   - global ADMINISTER and SYSTEM_ADMIN: members of group "jira-administrators";
   - project BROWSE_PROJECTS: members of group "jira-users";
   - project ADMINISTER_PROJECTS, DELETE_ALL_ATTACHMENTS, DELETE_ALL_COMMENTS, EDIT_ALL_COMMENTS: project role "Administrators";
   - every other project permission (CREATE_ISSUES, EDIT_ISSUES, ADD_COMMENTS, CREATE_ATTACHMENTS, DELETE_OWN_ATTACHMENTS,
     EDIT_OWN_COMMENTS, DELETE_OWN_COMMENTS, ASSIGN_ISSUES, TRANSITION_ISSUES ...): project roles "Developers" or "Administrators".
   An anonymous (null) user has no permission; an issue's permissions are those of its project. The int forms take Jira's
   legacy ids (global: 0 administer, 44 system admin; project: 10, 12, 15, 19, 23, 38, 39); another id is refused.
   Comments: edit/delete own = the own-permission (and, for a given comment, the user is its author); edit/delete all =
   the all-permission. There are no issue security levels: that access is always granted. */
public class HostPermissions implements PermissionManager, GlobalPermissionManager, CommentPermissionManager, IssueSecuritySchemeManager {
    private static final Map<Integer, GlobalPermissionKey> GLOBAL_IDS = Map.of(0, GlobalPermissionKey.ADMINISTER, 44, GlobalPermissionKey.SYSTEM_ADMIN);
    private static final Map<Integer, String> PROJECT_IDS = Map.of(10, "BROWSE_PROJECTS", 12, "EDIT_ISSUES", 15, "ADD_COMMENTS",
            19, "CREATE_ATTACHMENTS", 23, "ADMINISTER_PROJECTS", 38, "DELETE_ALL_ATTACHMENTS", 39, "DELETE_OWN_ATTACHMENTS");
    private static final Set<String> ADMINISTRATORS_ONLY = Set.of("ADMINISTER_PROJECTS", "DELETE_ALL_ATTACHMENTS", "DELETE_ALL_COMMENTS", "EDIT_ALL_COMMENTS");
    private final Users users;
    private final Projects projects;

    public HostPermissions(Users users, Projects projects) {
        this.users = users;
        this.projects = projects;
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        // The key is not consulted: any non-null global permission, not only ADMINISTER and
        // SYSTEM_ADMIN, is granted to members of jira-administrators, whereas Jira grants each
        // global permission to its own configured groups.
        return user != null && permissionKey != null && users.isUserInGroup(user, "jira-administrators");
    }

    @Override
    public boolean hasPermission(int permissionsId, ApplicationUser user) {
        GlobalPermissionKey key = GLOBAL_IDS.get(permissionsId);
        if (key == null) {
            throw new IllegalArgumentException("Not a global permission id: " + permissionsId);
        }
        return hasPermission(key, user);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        return project != null && projectPermission(permissionKey.permissionKey(), projects.getProject(project.getId()), user);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        return issue != null && projectPermission(permissionKey.permissionKey(), projects.getProject(issue.getProjectId()), user);
    }

    @Override
    public boolean hasPermission(int permissionsId, Project project, ApplicationUser user) {
        return hasPermission(new ProjectPermissionKey(projectKey(permissionsId)), project, user);
    }

    @Override
    public boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user) {
        return hasPermission(new ProjectPermissionKey(projectKey(permissionsId)), issue, user);
    }

    @Override
    public boolean hasEditPermission(ApplicationUser user, Comment comment) {
        return comment != null && (hasEditAllPermission(user, comment.getIssue())
                || hasEditOwnPermission(user, comment.getIssue()) && isAuthor(user, comment));
    }

    @Override
    public boolean hasEditOwnPermission(ApplicationUser user, Issue issue) {
        return commentPermission("EDIT_OWN_COMMENTS", issue, user);
    }

    @Override
    public boolean hasEditAllPermission(ApplicationUser user, Issue issue) {
        return commentPermission("EDIT_ALL_COMMENTS", issue, user);
    }

    @Override
    public boolean hasDeleteOwnPermission(ApplicationUser user, Issue issue) {
        return commentPermission("DELETE_OWN_COMMENTS", issue, user);
    }

    @Override
    public boolean hasDeleteAllPermission(ApplicationUser user, Issue issue) {
        return commentPermission("DELETE_ALL_COMMENTS", issue, user);
    }

    @Override
    public boolean hasSecurityLevelAccess(Issue issue, ApplicationUser user) {
        return true;
    }

    private boolean commentPermission(String key, Issue issue, ApplicationUser user) {
        return issue != null && projectPermission(key, projects.getProject(issue.getProjectId()), user);
    }

    private static boolean isAuthor(ApplicationUser user, Comment comment) {
        ApplicationUser author = comment.getAuthorApplicationUser();
        return user != null && author != null && author.getKey().equals(user.getKey());
    }

    private static String projectKey(int permissionsId) {
        String key = PROJECT_IDS.get(permissionsId);
        if (key == null) {
            throw new IllegalArgumentException("Not a project permission id: " + permissionsId);
        }
        return key;
    }

    private boolean projectPermission(String key, HostProject project, ApplicationUser user) {
        if (project == null || user == null || users.getUserByKey(user.getKey()) == null) {
            return false;
        }
        if ("BROWSE_PROJECTS".equals(key)) {
            return users.isUserInGroup(user, "jira-users");
        }
        return inRole(project, "Administrators", user) || !ADMINISTRATORS_ONLY.contains(key) && inRole(project, "Developers", user);
    }

    private static boolean inRole(HostProject project, String role, ApplicationUser user) {
        Set<String> members = project.getRoleMembers().get(role);
        return members != null && members.contains(user.getKey());
    }
}
