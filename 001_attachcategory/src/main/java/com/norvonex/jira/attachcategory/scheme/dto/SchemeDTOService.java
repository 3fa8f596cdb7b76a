/*
 * Converts attachment-category schemes between REST payloads, stored entities and domain objects.
 * On the write path, toSchemeEntity wraps a create or view payload in a SchemeContext and turns
 * each category into a CategoryContext, where it gets a position, resolved issue types and
 * restrictions. The resolved objects are then reduced back to ids and keys, and a timestamp and
 * the modifying user are added. On the read path, toScheme and toCategory resolve stored ids into
 * Jira objects, and toProjectScheme also keeps only the categories the filter service allows for
 * the current user. The only state is the injected managers; the category position counter lives
 * inside a function built for each call.
 */
package com.norvonex.jira.attachcategory.scheme.dto;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.scheme.CategoryFilterService;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AutoDistributionEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.CategoryEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.RestrictionsEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;
import com.norvonex.jira.attachcategory.scheme.dto.entity.AutoDistribution;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.ProjectScheme;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Restrictions;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;
import com.norvonex.jira.attachcategory.scheme.rest.view.create.SchemeCreateEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.AutoDistributionViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.CategoryIssueTypeViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.CategoryViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.SchemeViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions.RestrictionFieldViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions.RestrictionGroupViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions.RestrictionProjectRoleViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions.RestrictionUserViewEntity;
import com.norvonex.jira.attachcategory.util.TransformUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stateless apart from its injected collaborators, so one instance can serve concurrent requests.
 */
@Component
public class SchemeDTOService {

    private final UserManager userManager;
    private final GroupManager groupManager;
    private final FieldManager fieldManager;
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final ProjectRoleManager projectRoleManager;
    /**
     * Supplies the predicates that decide which stored categories a user may see, by groups,
     * project roles and issue type or issue.
     */
    private final CategoryFilterService categoryFilterService;

    @Autowired
    public SchemeDTOService(@ComponentImport UserManager userManager,
                            @ComponentImport GroupManager groupManager,
                            @ComponentImport FieldManager fieldManager,
                            @ComponentImport ProjectManager projectManager,
                            @ComponentImport IssueTypeManager issueTypeManager,
                            @ComponentImport ProjectRoleManager projectRoleManager,
                            CategoryFilterService categoryFilterService) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.fieldManager = fieldManager;
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.projectRoleManager = projectRoleManager;
        this.categoryFilterService = categoryFilterService;
    }

    /**
     * Optional.of throws NullPointerException for a null payload rather than returning empty. The
     * context is filled before the user is set, and toSchemeEntity reads context.user.getKey(), so
     * currentUser must be non-null.
     */
    public Optional<SchemeEntity> toSchemeEntity(SchemeCreateEntity createEntity, ApplicationUser currentUser) {
        return Optional.of(createEntity)
                .map(SchemeContext::new)
                .map(this::fillSchemeContext)
                .map(schemeContext -> schemeContext.setUser(currentUser))
                .map(this::toSchemeEntity);
    }

    /**
     * Same pipeline as the create variant, used when an existing scheme is saved from its view
     * form; the id the payload carries is what the built entity gets.
     */
    public Optional<SchemeEntity> toSchemeEntity(SchemeViewEntity viewEntity, ApplicationUser currentUser) {
        return Optional.of(viewEntity)
                .map(SchemeContext::new)
                .map(this::fillSchemeContext)
                .map(schemeContext -> schemeContext.setUser(currentUser))
                .map(this::toSchemeEntity);
    }

    /**
     * Resolves the given project ids and the last-modified user key into Jira objects. Categories
     * are converted through toCategory, which drops issue types, users, groups, roles and fields
     * that no longer resolve.
     */
    public Scheme toScheme(SchemeEntity entity, Collection<Long> projectIds) {
        List<Project> schemeProjects = projectManager.convertToProjectObjects(projectIds);
        ApplicationUser lastModifiedUser = userManager.getUserByKey(entity.getLastModifiedUserKey());
        List<Category> categories = toCategories(entity);

        return Scheme.builder()
                .id(entity.getId())
                .name(entity.getName())
                .imageSize(entity.getImageThumbnailSize())
                .formsFieldType(entity.getFormsFieldType())
                .projects(schemeProjects)
                .user(lastModifiedUser)
                .ts(entity.getLastModifiedTimestamp())
                .categories(categories)
                .build();
    }

    /**
     * Filters by a bare issue type id, which suits a project and issue type pair with no issue
     * yet. The group names and project role ids are computed once and shared by the predicate
     * across all categories. Categories the predicate rejects are left out of the result entirely,
     * not marked.
     */
    public ProjectScheme toProjectScheme(Project project, long issueTypeId, SchemeEntity schemeEntity,
                                         @Nullable ApplicationUser currentUser) {
        ProjectScheme.Builder builder = ProjectScheme.builder()
                .schemeEntity(schemeEntity, userManager::getUserByKey)
                .project(project);

        // A null currentUser yields no group names, so group-based permissions cannot match for
        // that user.
        Collection<String> userGroupNames = getGroupNamesForUser(currentUser);
        Collection<Long> userProjectRoleIds = getProjectRoleIds(project, currentUser);

        List<Category> permittedCategories = schemeEntity.getCategories().stream()
                .filter(categoryFilterService.categoryEntityFilter(userGroupNames, userProjectRoleIds, issueTypeId, currentUser))
                .map(this::toCategory)
                .collect(Collectors.toList());

        return builder
                .categories(permittedCategories)
                .targetUser(currentUser)
                .build();
    }

    /**
     * Same as the project variant, but the project comes from the issue and the whole issue is
     * passed to the filter, so the predicate can judge by more than the issue type.
     */
    public ProjectScheme toProjectScheme(Issue issue, SchemeEntity schemeEntity, @Nullable ApplicationUser currentUser) {
        ProjectScheme.Builder builder = ProjectScheme.builder()
                .schemeEntity(schemeEntity, userManager::getUserByKey)
                .project(issue.getProjectObject());

        Collection<String> userGroupNames = getGroupNamesForUser(currentUser);
        Collection<Long> userProjectRoleIds = getProjectRoleIds(issue.getProjectObject(), currentUser);

        List<Category> permittedCategories = schemeEntity.getCategories().stream()
                .filter(categoryFilterService.categoryEntityFilter(userGroupNames, userProjectRoleIds, issue, currentUser))
                .map(this::toCategory)
                .collect(Collectors.toList());

        return builder
                .categories(permittedCategories)
                .targetUser(currentUser)
                .build();
    }

    /**
     * Turns a stored category into its domain form by resolving stored ids; unresolved ids are
     * silently dropped. An empty or absent auto-distribution becomes null.
     */
    public Category toCategory(CategoryEntity categoryEntity) {
        List<IssueType> issueTypes = getIssueTypes(categoryEntity.getIssueTypeIds());
        AutoDistribution autoDistribution = categoryEntity.getAutoDistribution()
                .filter(entity -> !entity.isEmpty())
                .map(entity -> new AutoDistribution(entity.getRuleType().get().getId(), entity.getValue().get()))
                .orElse(null);
        Restrictions restrictions = toRestrictions(categoryEntity.getRestrictions());

        return Category.builder()
                .id(categoryEntity.getId())
                .name(categoryEntity.getName())
                .defaultCategory(categoryEntity.isDefaultCategory())
                .positionIndex(categoryEntity.getPositionIndex())
                .issueTypes(issueTypes)
                .restrictions(restrictions)
                .autoDistribution(autoDistribution)
                .build();
    }

    /**
     * Each list is resolved separately and unresolvable entries are filtered out. For example,
     * user keys [a, b] where only a exists give a one-element user list.
     */
    private Restrictions toRestrictions(RestrictionsEntity entity) {
        List<ApplicationUser> users = getApplicationUsers(entity.getUserKeys());
        List<ProjectRole> projectRoles = getProjectRoles(entity.getProjectRoleIds());
        List<Group> groups = getGroups(entity.getGroupNames());
        List<Field> fields = getFields(entity.getFieldIds());
        return new Restrictions(users, groups, projectRoles, fields);
    }

    /**
     * The steps must run in this order: fillCategoryContext sets the position and issue types,
     * fillRestrictionsContext resolves restrictions, and only then can toCategoryEntity read both.
     * The resulting entities replace the context's categories.
     */
    private SchemeContext fillSchemeContext(SchemeContext parentContext) {
        parentContext.categories = parentContext.entity.getCategories()
                .stream()
                .map(CategoryContext::new)
                .map(fillCategoryContext())
                .map(this::fillRestrictionsContext)
                .map(this::toCategoryEntity)
                .collect(Collectors.toList());
        return parentContext;
    }

    /**
     * The stored position comes from the context counter, not from the payload, so the order of
     * categories in the request decides positionIndex. isBasic maps to defaultCategory.
     */
    private CategoryEntity toCategoryEntity(CategoryContext categoryContext) {
        CategoryViewEntity categoryEntity = categoryContext.entity;
        return CategoryEntity.builder()
                .id(categoryEntity.getId())
                .name(categoryEntity.getName())
                .defaultCategory(categoryEntity.isBasic())
                .positionIndex(categoryContext.position)
                .issueTypeIds(categoryContext.getIssueTypeIds())
                .restrictions(toRestrictionsEntity(categoryContext.restrictions))
                .autoDistribution(toAutoDistributionEntity(categoryEntity))
                .build();
    }

    /**
     * Reduces resolved restrictions back to keys, names and ids for storage, so a user or group
     * that failed to resolve only survives if Restrictions' getters keep it.
     */
    private RestrictionsEntity toRestrictionsEntity(Restrictions restrictions) {
        RestrictionsEntity.Builder restrictionBuilder = RestrictionsEntity.builder();
        restrictionBuilder.userKeys(restrictions.getUserKeys());
        restrictionBuilder.groupNames(restrictions.getGroupNames());
        restrictionBuilder.projectRoleIds(restrictions.getProjectRoleIds());
        restrictionBuilder.fieldIds(restrictions.getFieldIds());
        return restrictionBuilder.build();
    }

    /**
     * With no auto-distribution in the payload, the builder is built with nothing set. The builder
     * is shared by both branches, but only one of them ever runs.
     */
    private AutoDistributionEntity toAutoDistributionEntity(CategoryViewEntity categoryEntity) {
        AutoDistributionEntity.Builder builder = AutoDistributionEntity.builder();

        return categoryEntity.getAutoDistribution()
                .map((AutoDistributionViewEntity autoDistributionViewEntity) ->
                        builder.ruleType(autoDistributionViewEntity.getRuleType())
                                .value(autoDistributionViewEntity.getValue())
                                .build())
                .orElseGet(builder::build);
    }

    /**
     * The timestamp is taken at conversion time in epoch milliseconds, so every save stamps the
     * current moment regardless of what the payload carried.
     */
    private SchemeEntity toSchemeEntity(SchemeContext context) {
        return SchemeEntity.builder()
                .id(context.entity.getId())
                .name(context.entity.getName())
                .formsFieldType(context.entity.getFormsFieldType())
                .imageThumbnailSize(context.entity.getThumbnailSize())
                .categories(context.categories)
                .lastModifiedTimestamp(new Date().getTime())
                .lastModifiedUserKey(context.user.getKey())
                .build();
    }

    /**
     * Absent restrictions become a Restrictions built by its no-argument constructor, so
     * toRestrictionsEntity always receives a non-null value.
     */
    private CategoryContext fillRestrictionsContext(CategoryContext categoryContext) {
        categoryContext.restrictions = categoryContext.entity
                .getRestrictions()
                .map(RestrictionsContext::new)
                .map(context -> {
                    // These four lookups go straight to the Jira managers; users, groups and roles
                    // are collected as returned without a null filter, keeping one entry per view
                    // entity, while toFields drops fields it cannot find.
                    context.users = toApplicationUsers(context.entity.getUsers());
                    context.groups = toGroups(context.entity.getGroups());
                    context.roles = toProjectRole(context.entity.getProjectRoles());
                    context.fields = toFields(context.entity.getFields());
                    return context;
                })
                .map(context -> new Restrictions(context.users, context.groups, context.roles, context.fields))
                .orElseGet(Restrictions::new);
        return categoryContext;
    }

    /**
     * An anonymous class is used instead of a lambda because the counter must be a mutable field.
     * With three categories in the payload, they get positions 0, 1 and 2 in stream order.
     */
    private Function<CategoryContext, CategoryContext> fillCategoryContext() {
        return new Function<CategoryContext, CategoryContext>() {
            int categoryPositionIndex = 0;

            @Override
            public CategoryContext apply(CategoryContext categoryContext) {
                CategoryViewEntity entity = categoryContext.entity;
                // Post-increment hands out the current value before advancing, so the first
                // category gets 0.
                categoryContext.position = categoryPositionIndex++;
                categoryContext.issueTypes = toIssueTypes(entity.getIssueTypes());
                return categoryContext;
            }
        };
    }

    private List<ProjectRole> toProjectRole(List<RestrictionProjectRoleViewEntity> projectRoleViewEntities) {
        return projectRoleViewEntities
                .stream()
                .map(RestrictionProjectRoleViewEntity::getId)
                .map(projectRoleManager::getProjectRole)
                .collect(Collectors.toList());
    }

    private List<Group> toGroups(List<RestrictionGroupViewEntity> groupViewEntities) {
        return groupViewEntities
                .stream()
                .map(RestrictionGroupViewEntity::getName)
                .map(groupManager::getGroup)
                .collect(Collectors.toList());
    }

    private List<ApplicationUser> toApplicationUsers(List<RestrictionUserViewEntity> userViewEntities) {
        return userViewEntities
                .stream()
                .map(RestrictionUserViewEntity::getKey)
                .map(userManager::getUserByKey)
                .collect(Collectors.toList());
    }

    /**
     * Issue type ids are converted to strings because the issue type manager looks them up by
     * string id. With ids [10000, 99] where 99 does not exist, only the type for 10000 is kept.
     */
    private List<IssueType> toIssueTypes(Collection<CategoryIssueTypeViewEntity> viewEntities) {
        return viewEntities.stream()
                .map(CategoryIssueTypeViewEntity::getId)
                .map(String::valueOf)
                .map(issueTypeManager::getIssueType)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<Field> toFields(List<RestrictionFieldViewEntity> fieldViewEntities) {
        return fieldViewEntities.stream()
                .map(RestrictionFieldViewEntity::getId)
                .map(fieldManager::getField)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Converts every stored category without permission filtering; this is the administrative view
     * used by toScheme.
     */
    private List<Category> toCategories(SchemeEntity schemeEntity) {
        return schemeEntity.getCategories().stream()
                .map(this::toCategory)
                .collect(Collectors.toList());
    }

    /**
     * Uses Long.toString because stored issue type ids are longs while the manager expects
     * strings; unknown ids are dropped.
     */
    private List<IssueType> getIssueTypes(List<Long> issueTypeIds) {
        return issueTypeIds.stream()
                .map(issueTypeId -> Long.toString(issueTypeId))
                .map(issueTypeManager::getIssueType)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<ApplicationUser> getApplicationUsers(List<String> userKeys) {
        return userKeys.stream()
                .map(userManager::getUserByKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<Group> getGroups(List<String> groupNames) {
        return groupNames.stream()
                .map(groupManager::getGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<ProjectRole> getProjectRoles(List<Long> projectRoleIds) {
        return projectRoleIds.stream()
                .map(projectRoleManager::getProjectRole)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Collects the roles the user holds in this project and hands them to TransformUtil to reduce
     * them to ids for the category filter.
     */
    private List<Long> getProjectRoleIds(Project project, @Nullable ApplicationUser currentUser) {
        return TransformUtil.getProjectRoleIds(projectRoleManager.getProjectRoles(currentUser, project));
    }

    private Collection<String> getGroupNamesForUser(@Nullable ApplicationUser user) {
        // The null check keeps an anonymous user from reaching the group manager and gives the
        // filter an empty list instead.
        return user != null ? groupManager.getGroupNamesForUser(user) : Collections.emptyList();
    }

    /**
     * Fields that no longer exist are dropped, so a stored restriction can shrink silently when a
     * field is removed.
     */
    private List<Field> getFields(List<String> fieldIds) {
        return fieldIds
                .stream()
                .map(fieldManager::getField)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

}
