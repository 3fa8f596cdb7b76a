/*
 * Only the role lookups and membership checks of Jira's interface are declared.
 */
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/* Stand-in for Jira's ProjectRoleManager (stubs/). */
public interface ProjectRoleManager {
    ProjectRole getProjectRole(Long id);

    ProjectRole getProjectRole(String name);

    Collection<ProjectRole> getProjectRoles();

    Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project);

    boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project);
}
