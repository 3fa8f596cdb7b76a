/*
 * Looks up Jira groups, users and project roles in two ways: by a text query with a result limit,
 * or by resolving those already referenced in a project's categories. Each result becomes a small
 * DTO, and the three DTO lists are bundled in a UserGroupRoleEntity. Both public methods use the
 * same static transform helpers. In service desk projects, user search also drops users whose only
 * project role is the customer role.
 */
package com.norvonex.jira.attachcategory.search;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.Lists;
import com.norvonex.jira.attachcategory.project.ProjectConfigManager;
import com.norvonex.jira.attachcategory.project.ProjectUtil;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.search.entity.GroupDTO;
import com.norvonex.jira.attachcategory.search.entity.ProjectRoleDTO;
import com.norvonex.jira.attachcategory.search.entity.UserDTO;
import com.norvonex.jira.attachcategory.search.entity.UserGroupRoleEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

public class RestrictionsDataSearchService {
    private final GroupPickerSearchService groupPickerSearchService;
    private final UserSearchService userSearchService;
    private final ProjectRoleManager projectRoleManager;
    private final ProjectConfigManager projectConfigManager;
    private final GroupManager groupManager;
    /**
     * Same type as projectRoleManager. It is only used to resolve stored role ids in
     * getDataForSelectedOptions.
     */
    private final ProjectRoleManager roleManager;
    private final UserManager userManager;

    public RestrictionsDataSearchService(GroupPickerSearchService groupPickerSearchService,
            UserSearchService userSearchService,
            ProjectRoleManager projectRoleManager,
            ProjectConfigManager projectConfigManager,
            GroupManager groupManager,
            ProjectRoleManager roleManager,
            UserManager userManager) {
        this.groupPickerSearchService = groupPickerSearchService;
        this.userSearchService = userSearchService;
        this.projectRoleManager = projectRoleManager;
        this.projectConfigManager = projectConfigManager;
        this.groupManager = groupManager;
        this.roleManager = roleManager;
        this.userManager = userManager;
    }

    /**
     * query must be non-null, because findProjectRoles lower-cases it. limit caps groups in
     * transformToGroups and roles in findProjectRoles, where 0 means no cap. For users, limit is
     * passed to the search as maxResults.
     */
    public UserGroupRoleEntity searchUserGroupRole(String query, @Nonnull Project project, int limit) {
        List<GroupDTO> groups = transformToGroups(groupPickerSearchService.findGroups(query), limit);
        List<UserDTO> users = transformToUsers(findUsers(query, project, limit));
        List<ProjectRoleDTO> projectRoles = transformProjectRoleBeans(findProjectRoles(query, limit));
        return new UserGroupRoleEntity(groups, users, projectRoles);
    }

    /**
     * Collects every group, role and user named by any category of the project. The Sets remove
     * duplicates shared between categories. Names, ids or keys that no longer resolve are skipped
     * silently. Results follow HashSet iteration order, not the order in the config.
     */
    public UserGroupRoleEntity getDataForSelectedOptions(Long projectId) {
        Set<Group> groups = new HashSet<>();
        Set<ProjectRole> projectRoles = new HashSet<>();
        Set<ApplicationUser> users = new HashSet<>();

        ProjectConfig projectConfig = projectConfigManager.getOrCreateEmptyProjectConfig(projectId);
        for (Category category : projectConfig.getCategories()) {
            for (String groupName : category.getGroups()) {
                Group group = groupManager.getGroup(groupName);
                if (group != null) {
                    groups.add(group);
                }
            }
            for (Long id : category.getRoles()) {
                ProjectRole projectRole = roleManager.getProjectRole(id);
                if (projectRole != null) {
                    projectRoles.add(projectRole);
                }
            }
            for (String userKey : category.getUsers()) {
                ApplicationUser user = userManager.getUserByKey(userKey);
                if (user != null) {
                    users.add(user);
                }
            }
        }

        // A limit of 0 tells transformToGroups to keep every resolved group.
        return new UserGroupRoleEntity(
                transformToGroups(Lists.newArrayList(groups), 0),
                transformToUsers(Lists.newArrayList(users)),
                transformProjectRoleBeans(Lists.newArrayList(projectRoles))
        );
    }

    /**
     * Only active users are returned, and the search is restricted to this project's id.
     * allowEmptyQuery lets an empty query still return users.
     */
    private List<ApplicationUser> findUsers(String query, @Nonnull Project project, int limit) {
        UserSearchParams.Builder builder = UserSearchParams.builder()
                .allowEmptyQuery(true)
                .includeActive(true)
                .includeInactive(false)
                .maxResults(limit)
                .filterByProjectIds(Collections.singletonList(project.getId()));
        // The builder must be changed before build(), so the service desk filter is added here.
        if (ProjectUtil.isServiceDeskProject(project)) {
            embedFilterInServiceDeskProjectForFindUsers(project, builder);
        }
        UserSearchParams userSearchParams = builder.build();
        return userSearchService.findUsers(query, userSearchParams);
    }

    // Excludes users whose only role in the project is the service desk customer role.
    private void embedFilterInServiceDeskProjectForFindUsers(@Nonnull Project project, UserSearchParams.Builder builder) {
        // Looks up the role by its name. If no role has that name, no filter is added and users
        // are returned unfiltered.
        Optional<ProjectRole> serviceDeskRoleOptional = Optional.ofNullable(projectRoleManager.getProjectRole("Service Desk Customers"));
        serviceDeskRoleOptional.ifPresent(serviceDeskRole ->
                builder.filter(u -> {
                    ApplicationUser applicationUser = ApplicationUsers.from(u);
                    // A user that cannot be converted to an ApplicationUser is excluded.
                    if (applicationUser == null) {
                        return false;
                    }
                    return !hasUserOnlySpecifiedRoleInProject(applicationUser, serviceDeskRole, project);
                })
        );
    }

    /**
     * Matches role names by case-insensitive substring, so the query "dev" matches a role named
     * "Developers".
     */
    private List<ProjectRole> findProjectRoles(String query, int limit) {
        String lowerCaseQuery = query.toLowerCase();
        LinkedList<ProjectRole> projectRoles = new LinkedList<>();
        for (ProjectRole projectRole : projectRoleManager.getProjectRoles()) {
            if (!projectRole.getName().toLowerCase().contains(lowerCaseQuery)) {
                continue;
            }
            projectRoles.add(projectRole);

            // Checked after adding, so the loop stops as soon as exactly limit roles are
            // collected. A limit of 0 never stops it early.
            if (limit != 0 && projectRoles.size() == limit) {
                break;
            }
        }
        return projectRoles;
    }

    private static List<GroupDTO> transformToGroups(List<Group> sourceGroups, int limit) {
        LinkedList<GroupDTO> groups = new LinkedList<>();
        for (Group group : sourceGroups) {
            // Checked before adding. With limit 2 and five groups, only the first two groups are
            // converted.
            if (limit != 0 && groups.size() == limit) {
                break;
            }
            groups.add(new GroupDTO(group.getName()));
        }
        return groups;
    }

    private static List<UserDTO> transformToUsers(List<ApplicationUser> applicationUsers) {
        LinkedList<UserDTO> users = new LinkedList<>();
        for (ApplicationUser user : applicationUsers) {
            users.add(new UserDTO(user.getKey(), user.getName(), user.getDisplayName()));
        }
        return users;
    }

    private static List<ProjectRoleDTO> transformProjectRoleBeans(List<ProjectRole> sourceProjectRoles) {
        LinkedList<ProjectRoleDTO> projectRoles = new LinkedList<>();
        for (ProjectRole role : sourceProjectRoles) {
            projectRoles.add(new ProjectRoleDTO(role.getId(), role.getName()));
        }
        return projectRoles;
    }

    /**
     * True only when the user holds exactly one role and it is the given one. A user who has the
     * customer role plus any other role returns false and stays in the results.
     */
    private boolean hasUserOnlySpecifiedRoleInProject(ApplicationUser user, ProjectRole role, Project project) {
        Collection<ProjectRole> roles = projectRoleManager.getProjectRoles(user, project);
        return roles.size() == 1 && roles.contains(role);
    }
}
