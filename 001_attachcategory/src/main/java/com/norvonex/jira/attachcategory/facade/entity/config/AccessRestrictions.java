/*
 * Mutable set of users, groups, project roles and fields attached to a category. On save,
 * FacadeTransformer reduces each list to identifiers.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface AccessRestrictions {

    List<ApplicationUser> getUsers();

    void setUsers(List<ApplicationUser> users);

    List<Group> getGroups();

    void setGroups(List<Group> groups);

    List<ProjectRole> getProjectRoles();

    void setProjectRoles(List<ProjectRole> projectRoles);

    List<Field> getFields();

    void setFields(List<Field> fields);
}
