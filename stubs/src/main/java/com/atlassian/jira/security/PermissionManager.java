package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's PermissionManager (stubs/). The int forms take Jira's legacy permission ids
   (global: 0 administer, 44 system admin; project: 10 browse, 12 edit issues, 15 add comments, 19 create attachments,
   23 administer project, 38 delete all attachments, 39 delete own attachments). */
public interface PermissionManager {
    boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user);

    boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);

    boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user);

    boolean hasPermission(int permissionsId, Project project, ApplicationUser user);

    boolean hasPermission(int permissionsId, ApplicationUser user);
}
