/*
 * Bundles the group, user and role DTO lists produced by RestrictionsDataSearchService. It stores
 * them as given, with package-private fields and no getters.
 */
package com.norvonex.jira.attachcategory.search.entity;

import java.util.List;

public class UserGroupRoleEntity {
    List<GroupDTO> groups;
    List<UserDTO> users;
    List<ProjectRoleDTO> roles;

    public UserGroupRoleEntity(List<GroupDTO> groups, List<UserDTO> users, List<ProjectRoleDTO> roles) {
        this.groups = groups;
        this.users = users;
        this.roles = roles;
    }
}
