/*
 * List-backed holder for a category's access restrictions. The no-arg constructor starts with four
 * empty lists, while the other constructor and every setter store the given list reference without
 * copying it. Callers that later modify a passed list therefore change this object too.
 * FacadeTransformer streams all four lists when saving, so none of them should be null.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

public class AccessRestrictionsImpl implements AccessRestrictions {

    private List<Group> groups;
    private List<Field> fields;
    private List<ApplicationUser> users;
    private List<ProjectRole> projectRoles;

    /**
     * Empty ArrayLists, never null, so a freshly generated category can be saved and edited
     * straight away.
     */
    public AccessRestrictionsImpl() {
        this.groups = new ArrayList<>();
        this.fields = new ArrayList<>();
        this.users = new ArrayList<>();
        this.projectRoles = new ArrayList<>();
    }

    /**
     * Keeps the caller's lists by reference. A null argument would fail later, when
     * FacadeTransformer streams that list.
     */
    public AccessRestrictionsImpl(List<Group> groups, List<Field> fields, List<ApplicationUser> users, List<ProjectRole> projectRoles) {
        this.groups = groups;
        this.fields = fields;
        this.users = users;
        this.projectRoles = projectRoles;
    }

    @Override
    public List<ApplicationUser> getUsers() {
        return users;
    }

    @Override
    public void setUsers(List<ApplicationUser> users) {
        this.users = users;
    }

    @Override
    public List<Group> getGroups() {
        return groups;
    }

    @Override
    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    @Override
    public List<ProjectRole> getProjectRoles() {
        return projectRoles;
    }

    @Override
    public void setProjectRoles(List<ProjectRole> projectRoles) {
        this.projectRoles = projectRoles;
    }

    @Override
    public List<Field> getFields() {
        return fields;
    }

    @Override
    public void setFields(List<Field> fields) {
        this.fields = fields;
    }
}
