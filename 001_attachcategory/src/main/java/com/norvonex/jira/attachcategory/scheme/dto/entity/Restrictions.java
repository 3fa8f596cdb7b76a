/*
 * Holds what a category is limited to: lists of users, groups, project roles and fields. For each
 * list there is also an identifier view required by BaseRestrictions. TransformUtil produces that
 * view from the stored objects on every call.
 */
package com.norvonex.jira.attachcategory.scheme.dto.entity;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.scheme.BaseRestrictions;
import com.norvonex.jira.attachcategory.util.TransformUtil;

import java.util.Collections;
import java.util.List;

public class Restrictions implements BaseRestrictions {

    private List<ApplicationUser> users;
    private List<Group> groups;
    private List<ProjectRole> projectRoles;
    private List<Field> fields;

    /**
     * The no-argument form starts with all four lists empty, so isEmpty returns true and a
     * category holding it counts as unrestricted.
     */
    public Restrictions() {
        this.users = Collections.emptyList();
        this.groups = Collections.emptyList();
        this.projectRoles = Collections.emptyList();
        this.fields = Collections.emptyList();
    }

    /**
     * The lists are kept as passed. A null list can make isEmpty throw NullPointerException, since
     * isEmpty calls isEmpty on each list until one is non-empty.
     */
    public Restrictions(List<ApplicationUser> users,
                        List<Group> groups,
                        List<ProjectRole> projectRoles,
                        List<Field> fields) {
        this.users = users;
        this.groups = groups;
        this.projectRoles = projectRoles;
        this.fields = fields;
    }

    public List<Group> getGroups() {
        return groups;
    }

    @Override
    public List<String> getGroupNames() {
        return TransformUtil.getGroupNames(groups);
    }

    public List<ApplicationUser> getUsers() {
        return users;
    }

    @Override
    public List<String> getUserKeys() {
        return TransformUtil.getUserKeys(users);
    }

    public List<ProjectRole> getProjectRoles() {
        return projectRoles;
    }

    @Override
    public List<Long> getProjectRoleIds() {
        return TransformUtil.getProjectRoleIds(projectRoles);
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public List<String> getFieldIds() {
        return TransformUtil.getFieldIds(fields);
    }

    /**
     * True only when all four lists are empty. Category.isRestricted relies on this to treat an
     * all-empty object as no restriction.
     */
    public boolean isEmpty() {
        return users.isEmpty() && groups.isEmpty() && projectRoles.isEmpty() && fields.isEmpty();
    }

}
