/*
 * Only a handful of the helpers of Jira's action base class are given here.
 */
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;

import javax.servlet.http.HttpServletRequest;

/* Stand-in for Jira's JiraWebActionSupport (stubs/): a webwork 1 action with the logged-in user, the request and
   permission checks, all through the host's components. */
public class JiraWebActionSupport extends ActionSupport {
    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    public ProjectManager getProjectManager() {
        return ComponentAccessor.getProjectManager();
    }

    public boolean hasPermission(int permissionsId) {
        return ComponentAccessor.getPermissionManager().hasPermission(permissionsId, getLoggedInUser());
    }

    public boolean hasProjectPermission(int permissionsId, Project project) {
        return ComponentAccessor.getPermissionManager().hasPermission(permissionsId, project, getLoggedInUser());
    }

    public boolean hasProjectPermission(ProjectPermissionKey permissionKey, Project project) {
        return ComponentAccessor.getPermissionManager().hasPermission(permissionKey, project, getLoggedInUser());
    }

    public boolean hasGlobalPermission(GlobalPermissionKey permissionKey) {
        return ComponentAccessor.getGlobalPermissionManager().hasPermission(permissionKey, getLoggedInUser());
    }

    public boolean isSystemAdministrator() {
        return hasGlobalPermission(GlobalPermissionKey.SYSTEM_ADMIN);
    }
}
