/*
 * Runs one text query against four sources (groups, users, project roles and user/group fields)
 * and bundles the matches into a RestrictionOptionsViewEntity. A null query is treated as empty.
 * Each source applies the limit in its own place: groups are cut while they are transformed, users
 * through the search parameters, roles while they are collected, and fields inside
 * IssueFieldManager. When a project is given, user results are restricted to that project. In
 * service desk projects, users whose only role there is "Service Desk Customers" are also dropped.
 */
package com.norvonex.jira.attachcategory.search;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.field.IssueFieldManager;
import com.norvonex.jira.attachcategory.project.ProjectUtil;
import com.norvonex.jira.attachcategory.search.entity.FieldViewEntity;
import com.norvonex.jira.attachcategory.search.entity.GroupViewEntity;
import com.norvonex.jira.attachcategory.search.entity.ProjectRoleViewEntity;
import com.norvonex.jira.attachcategory.search.entity.RestrictionOptionsViewEntity;
import com.norvonex.jira.attachcategory.search.entity.UserViewEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestrictionsSearchService {

    private final IssueFieldManager issueFieldManager;
    private final UserSearchService userSearchService;
    private final ProjectRoleManager projectRoleManager;
    private final GroupPickerSearchService groupPickerSearchService;

    @Autowired
    public RestrictionsSearchService(IssueFieldManager issueFieldManager,
                                     @ComponentImport UserSearchService userSearchService,
                                     @ComponentImport ProjectRoleManager projectRoleManager,
                                     @ComponentImport GroupPickerSearchService groupPickerSearchService) {
        this.issueFieldManager = issueFieldManager;
        this.userSearchService = userSearchService;
        this.projectRoleManager = projectRoleManager;
        this.groupPickerSearchService = groupPickerSearchService;
    }

    public RestrictionOptionsViewEntity searchRestrictionOptions(String query,
                                                                 @Nullable final Project project,
                                                                 int limit) {
        // An empty query matches every role name, because contains("") is always true, and
        // allowEmptyQuery(true) lets the user search accept it as well.
        query = query == null ? "" : query;
        // The group service gets no limit here; the cut to limit entries happens afterwards in
        // transformToGroups.
        List<GroupViewEntity> groups = transformToGroups(groupPickerSearchService.findGroups(query), limit);
        List<UserViewEntity> users = transformToUsers(findUsers(query, project, limit));
        List<ProjectRoleViewEntity> projectRoles = transformProjectRoleBeans(findProjectRoles(query, limit));
        List<FieldViewEntity> fields = transformToFields(issueFieldManager.findUserGroupFields(query, limit));

        return new RestrictionOptionsViewEntity(groups, users, projectRoles, fields);
    }


    //region Source methods for searching groups, users and roles
    private List<ApplicationUser> findUsers(final String query,
                                            @Nullable final Project project,
                                            final int limit) {
        // Matches only active users, capped at limit through maxResults.
        final UserSearchParams.Builder builder = UserSearchParams.builder()
                .allowEmptyQuery(true)
                .includeActive(true)
                .includeInactive(false)
                .maxResults(limit);
        // With no project, users are searched across the whole instance and no service desk filter
        // is added.
        if (project != null) {
            builder.filterByProjectIds(Collections.singletonList(project.getId()));
            if (ProjectUtil.isServiceDeskProject(project)) {
                embedFilterInServiceDeskProjectForFindUsers(project, builder);
            }
        }
        UserSearchParams userSearchParams = builder.build();
        return userSearchService.findUsers(query, userSearchParams);
    }

    private void embedFilterInServiceDeskProjectForFindUsers(@Nonnull final Project project,
                                                             final UserSearchParams.Builder builder) {
        // The role is looked up by its name; if no such role exists, no filter is added and every
        // project user matched by the query is kept.
        Optional<ProjectRole> serviceDeskRoleOptional = Optional.ofNullable(projectRoleManager.getProjectRole("Service Desk Customers"));
        // The builder keeps a candidate only when isUserNotOnlyInRole returns true for it.
        serviceDeskRoleOptional.ifPresent(serviceDeskRole -> builder.filter(candidate -> isUserNotOnlyInRole(serviceDeskRole, project, candidate)));
    }

    /**
     * Case-insensitive substring match on role names, kept in the manager's order. Example: query
     * "dev" over Developers, Administrators and DevOps with limit 1 returns only Developers.
     */
    private List<ProjectRole> findProjectRoles(final String query, final int limit) {
        final String lowerCaseQuery = query.toLowerCase();
        final LinkedList<ProjectRole> projectRoles = new LinkedList<>();
        for (final ProjectRole projectRole : projectRoleManager.getProjectRoles()) {
            if (!projectRole.getName().toLowerCase().contains(lowerCaseQuery)) {
                continue;
            }
            projectRoles.add(projectRole);
            // The check runs after adding, so the list stops at exactly limit entries. A limit of
            // 0, or a negative one, never triggers the break, so every matching role is returned.
            if (limit != 0 && projectRoles.size() == limit) {
                break;
            }
        }
        return projectRoles;
    }
    //endregion


    //region Transformations of source entities
    private static List<GroupViewEntity> transformToGroups(final List<Group> sourceGroups, final int limit) {
        final LinkedList<GroupViewEntity> groups = new LinkedList<>();
        for (final Group group : sourceGroups) {
            // The check runs before adding, which also yields at most limit groups. Example: 5
            // groups with limit 2 give the first 2, and limit 0 gives all 5.
            if (limit != 0 && groups.size() == limit) {
                break;
            }
            groups.add(new GroupViewEntity(group.getName()));
        }
        return groups;
    }

    private static List<UserViewEntity> transformToUsers(final List<ApplicationUser> applicationUsers) {
        final LinkedList<UserViewEntity> users = new LinkedList<>();
        for (final ApplicationUser user : applicationUsers) {
            // Each user keeps its key, its user name and its display name.
            users.add(new UserViewEntity(user.getKey(), user.getName(), user.getDisplayName()));
        }
        return users;
    }

    private static List<ProjectRoleViewEntity> transformProjectRoleBeans(final List<ProjectRole> sourceProjectRoles) {
        final LinkedList<ProjectRoleViewEntity> projectRoles = new LinkedList<>();
        for (ProjectRole role : sourceProjectRoles) {
            projectRoles.add(new ProjectRoleViewEntity(role.getId(), role.getName()));
        }
        return projectRoles;
    }

    private List<FieldViewEntity> transformToFields(List<Field> userGroupFields) {
        return userGroupFields.stream()
                .map(field -> new FieldViewEntity(field.getId(), field.getName()))
                .collect(Collectors.toList());
    }
    //endregion


    //region Filtering users from ServiceDeskCustomers role
    private boolean hasUserOnlySpecifiedRoleInProject(@Nonnull final ApplicationUser user,
                                                      @Nonnull final ProjectRole role,
                                                      @Nonnull final Project project) {
        Collection<ProjectRole> roles = projectRoleManager.getProjectRoles(user, project);
        // True only for exactly one role equal to the given one. Roles {Customers} give true and
        // the user is excluded; {Customers, Developers} or no roles at all give false and the user
        // is kept.
        return roles.size() == 1 && roles.contains(role);
    }

    private boolean isUserNotOnlyInRole(@Nonnull final ProjectRole serviceDeskRole,
                                        @Nonnull final Project project,
                                        @Nonnull final User user) {
        // A Crowd user that cannot be mapped to an ApplicationUser yields false, so the filter
        // drops it.
        ApplicationUser applicationUser = ApplicationUsers.from(user);
        if (applicationUser == null) {
            return false;
        }
        return !hasUserOnlySpecifiedRoleInProject(applicationUser, serviceDeskRole, project);
    }
    //endregion

}
