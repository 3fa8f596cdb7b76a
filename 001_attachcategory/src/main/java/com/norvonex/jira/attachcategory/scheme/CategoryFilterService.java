/*
 * Builds predicates that decide whether a category, either a Category DTO or a persisted
 * CategoryEntity, is visible to a user on an issue. A category passes only when its issue-type
 * list allows the issue's type and its restrictions are either all empty or match the user. A
 * match can come through the user key, a group, a project role, or a user or group value held in
 * one of the listed issue fields. Callers may supply group names and project role ids they have
 * already looked up, or use the issue-and-user overloads, which fetch them through GroupManager
 * and ProjectRoleManager inside the predicate. Field matches need both an issue and a user.
 */
package com.norvonex.jira.attachcategory.scheme;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.field.IssueFieldManager;
import com.norvonex.jira.attachcategory.scheme.dao.entity.CategoryEntity;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.util.IssueTypeUtil;
import com.norvonex.jira.attachcategory.util.TransformUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CategoryFilterService {

    private final GroupManager groupManager;

    private final IssueFieldManager issueFieldManager;

    private final ProjectRoleManager projectRoleManager;

    @Autowired
    public CategoryFilterService(GroupManager groupManager, IssueFieldManager issueFieldManager,
                                 ProjectRoleManager projectRoleManager) {
        this.groupManager = groupManager;
        this.issueFieldManager = issueFieldManager;
        this.projectRoleManager = projectRoleManager;
    }

    /**
     * The user's groups and project roles are fetched inside the lambda, before the issue-type
     * check. Each test call queries both managers again, even for a category whose issue type is
     * then rejected.
     */
    public Predicate<Category> categoryFilter(@Nonnull Issue issue,
                                              @Nullable ApplicationUser user) {
        return category -> {
            final Collection<String> userGroupNames = getGroupNamesForUser(user);
            final Collection<Long> userProjectRoleIds = getProjectRoleIds(issue.getProjectObject(), user);
            return isPermittedByIssueTypeId(category, IssueTypeUtil.getIssueTypeId(issue))
                && categoryRestrictionFilter(userGroupNames, userProjectRoleIds, issue, user).test(category);
        };
    }

    /**
     * No issue is passed on to the restriction check, so isPermittedByFields returns false. A
     * category restricted only by issue fields is therefore rejected here even when the user
     * appears in those fields.
     */
    public Predicate<CategoryEntity> categoryEntityFilter(final Collection<String> userGroupNames,
                                                          final Collection<Long> userProjectRoleIds,
                                                          final long issueTypeId,
                                                          @Nullable ApplicationUser user) {
        return categoryEntity -> categoryEntity.isPermittedByIssueTypeId(issueTypeId)
            && categoryEntityRestrictionFilter(userGroupNames, userProjectRoleIds, user).test(categoryEntity);
    }

    /**
     * Uses the caller's pre-computed groups and roles. Because the issue is passed through, field
     * restrictions are evaluated, and the issue type id is derived from the issue on each test.
     */
    public Predicate<CategoryEntity> categoryEntityFilter(final Collection<String> userGroupNames,
                                                          final Collection<Long> userProjectRoleIds,
                                                          final Issue issue,
                                                          @Nullable ApplicationUser user) {
        return categoryEntity -> categoryEntity.isPermittedByIssueTypeId(IssueTypeUtil.getIssueTypeId(issue))
            && categoryEntityRestrictionFilter(userGroupNames, userProjectRoleIds, issue, user).test(categoryEntity);
    }

    /**
     * Package-private variant used by SchemeCategoryManager's user-aware category lookups. Like
     * categoryFilter, it repeats the group and role lookups on each test call.
     */
    Predicate<CategoryEntity> categoryEntityFilter(final Issue issue,
                                                          @Nullable ApplicationUser user) {
        return categoryEntity -> {
            final Collection<String> userGroupNames = getGroupNamesForUser(user);
            final Collection<Long> userProjectRoleIds = getProjectRoleIds(issue.getProjectObject(), user);
            return categoryEntity.isPermittedByIssueTypeId(IssueTypeUtil.getIssueTypeId(issue))
                && categoryEntityRestrictionFilter(userGroupNames, userProjectRoleIds, issue, user).test(categoryEntity);
        };
    }

    /**
     * Adapts the shared permission check to Category DTOs, keeping the issue so field restrictions
     * can match.
     */
    private Predicate<Category> categoryRestrictionFilter(final Collection<String> userGroupNames,
                                                          final Collection<Long> userProjectRoleIds,
                                                          final Issue issue,
                                                          @Nullable ApplicationUser user) {
        return category -> hasUserPermission(userGroupNames, userProjectRoleIds, issue, user, category.getRestrictions());
    }

    private Predicate<CategoryEntity> categoryEntityRestrictionFilter(final Collection<String> userGroupNames,
                                                                      final Collection<Long> userProjectRoleIds,
                                                                      @Nullable ApplicationUser user) {
        // Passes a null issue, so field restrictions can never grant access through this
        // predicate.
        return categoryEntity -> hasUserPermission(userGroupNames, userProjectRoleIds, null, user, categoryEntity.getRestrictions());
    }

    private Predicate<CategoryEntity> categoryEntityRestrictionFilter(final Collection<String> userGroupNames,
                                                                      final Collection<Long> userProjectRoleIds,
                                                                      final Issue issue,
                                                                      @Nullable ApplicationUser user) {
        return categoryEntity -> hasUserPermission(userGroupNames, userProjectRoleIds, issue, user, categoryEntity.getRestrictions());
    }

    /**
     * Combines the restriction kinds with OR. For example, with userKeys ["u1"] and groupNames
     * ["dev"], user u2 in group dev passes through the group check. An anonymous user with no
     * groups and roles fails every check.
     */
    private boolean hasUserPermission(final Collection<String> userGroupNames,
                                      final Collection<Long> userProjectRoleIds,
                                      @Nullable Issue issue,
                                      @Nullable ApplicationUser user,
                                      final BaseRestrictions restrictions) {
        final List<String> restrictionUserKey = restrictions.getUserKeys();
        final List<String> restrictionGroupNames = restrictions.getGroupNames();
        final List<Long> restrictionProjectRoleIds = restrictions.getProjectRoleIds();
        final List<String> restrictionFieldIds = restrictions.getFieldIds();
        // A category counts as unrestricted only when all four lists are empty. One with only
        // field ids set is restricted and needs a field match.
        final boolean areRestrictionsEmpty = restrictionUserKey.isEmpty()
            && restrictionGroupNames.isEmpty()
            && restrictionProjectRoleIds.isEmpty()
            && restrictionFieldIds.isEmpty();
        // The || operator short-circuits, so the field lookup through IssueFieldManager runs last
        // and only when the key, group and role checks all fail.
        return areRestrictionsEmpty
            || isPermittedForUser(restrictionUserKey, user)
            || isPermittedByGroupNames(restrictionGroupNames, userGroupNames)
            || isPermittedByProjectRoles(restrictionProjectRoleIds, userProjectRoleIds)
            || isPermittedByFields(restrictionFieldIds, issue, user, userGroupNames);
    }

    private boolean isPermittedByGroupNames(final List<String> restrictionGroupNames,
                                            final Collection<String> userGroupNames) {
        // True when the two collections share at least one name. An empty list on either side
        // gives false: ["dev"] against ["dev","qa"] passes, while ["dev"] against [] fails.
        return !Collections.disjoint(restrictionGroupNames, userGroupNames);
    }

    private boolean isPermittedByGroups(final List<Group> restrictionGroup,
                                        final Collection<String> userGroupNames) {
        // Turns a group field's Group objects into names so the same name-overlap rule as direct
        // group restrictions applies.
        final List<String> fieldGroupNames = TransformUtil.getGroupNames(restrictionGroup);
        return isPermittedByGroupNames(fieldGroupNames, userGroupNames);
    }

    private boolean isPermittedForUser(final List<String> restrictionUserKeys,
                                       @Nullable final ApplicationUser currentUser) {
        // Compares against the user's key, not the user name. A null user never matches.
        return currentUser != null && restrictionUserKeys.contains(currentUser.getKey());
    }

    private boolean isPermittedByProjectRoles(final List<Long> restrictionsProjectRoleIds,
                                              final Collection<Long> userProjectRoleIds) {
        return !Collections.disjoint(restrictionsProjectRoleIds, userProjectRoleIds);
    }

    private boolean isPermittedByFields(final List<String> fieldIds,
                                        @Nullable final Issue issue,
                                        final ApplicationUser user,
                                        final Collection<String> userGroupNames) {
        // Without both a user and an issue there are no field values to read or no user to find in
        // them, so fields grant nothing.
        if (user == null || issue == null) return false;
        // A field value grants access when it is a user field containing this user, or a group
        // field whose groups overlap the user's groups. Because && binds tighter than ||, each
        // type flag guards only its own list.
        return issueFieldManager.getFieldValues(fieldIds, issue)
                .stream()
                .anyMatch(fieldValue -> fieldValue.isUsers() && fieldValue.getUsers().contains(user)
                        || fieldValue.isGroups() && isPermittedByGroups(fieldValue.getGroups(), userGroupNames));
    }

    private List<Long> getProjectRoleIds(final Project project,
                                         @Nullable ApplicationUser currentUser) {
        // Collects the ids of the roles the user holds in the issue's project; these are compared
        // by id against the restriction's role ids.
        return TransformUtil.getProjectRoleIds(projectRoleManager.getProjectRoles(currentUser, project));
    }

    private Collection<String> getGroupNamesForUser(@Nullable ApplicationUser user) {
        // A null user gets an empty list without calling GroupManager, so group-based checks
        // always fail for anonymous access.
        return user != null ? groupManager.getGroupNamesForUser(user) : Collections.emptyList();
    }

    /**
     * An empty issue-type list allows every type. Otherwise the id must be listed: types {10001,
     * 10002} reject an issue of type 10003.
     */
    private boolean isPermittedByIssueTypeId(final Category category, final long issueTypeId) {
        return category.getIssueTypes().isEmpty()
            || TransformUtil.getIssueTypeIds(category.getIssueTypes()).contains(issueTypeId);
    }
}
