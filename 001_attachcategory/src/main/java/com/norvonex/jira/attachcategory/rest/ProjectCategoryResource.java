/*
 * REST endpoints under /project manage a project's attachment categories, their user, group, role
 * and issue-type restrictions and their auto-distribution rules, plus per-project display
 * settings, importing config from another project and a full attachment reindex. Most methods
 * resolve the project key through getProjectId, which turns an unknown key into a 403, check
 * project admin permission through SmartPermissionManager, then call ProjectCategoryService or
 * ProjectConfigManager and serialize the result with JsonSerializer. Category writes take two
 * steps: first the category itself, then its auto-distribution rule stored under the same category
 * id. The rule call therefore has to follow the add, update or remove. Indexing endpoints require
 * a system admin, and the deprecated paths forward to the current ones with empty rule fields.
 */
package com.norvonex.jira.attachcategory.rest;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.ao.entity.Notifications;
import com.norvonex.jira.attachcategory.ao.service.NotificationsService;
import com.norvonex.jira.attachcategory.globalsetting.GlobalSettingsService;
import com.norvonex.jira.attachcategory.helper.AttachmentIndexer;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.project.ProjectCategoryService;
import com.norvonex.jira.attachcategory.project.ProjectConfigManager;
import com.norvonex.jira.attachcategory.project.ProjectConfigService;
import com.norvonex.jira.attachcategory.project.entity.AutoDistributionRule;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.project.entity.ProjectDataImport;
import com.norvonex.jira.attachcategory.rest.response.ResponseService;
import com.norvonex.jira.attachcategory.rest.view.RestViewEntityService;
import com.norvonex.jira.attachcategory.rest.view.ViewEntity;
import com.norvonex.jira.attachcategory.search.RestrictionsDataSearchService;
import com.norvonex.jira.attachcategory.search.entity.UserGroupRoleEntity;
import com.norvonex.jira.attachcategory.service.AnalyticsService;
import com.norvonex.jira.attachcategory.util.CategoryUtil;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/project")
public class ProjectCategoryResource {

    private ProjectConfigService projectConfigService;
    private ProjectConfigManager projectConfigManager;
    private ProjectCategoryService projectCategoryService;
    private SmartPermissionManager smartPermissionManager;
    private JiraAuthenticationContext authenticationContext;
    private ProjectManager projectManager;
    private GlobalSettingsService globalSettingsService;
    private AttachmentIndexer attachmentIndexer;
    private JsonSerializer jsonSerializer;
    private NotificationsService notificationsService;
    private AnalyticsService analyticsService;
    private ResponseService responseService;
    private RestrictionsDataSearchService restrictionsDataSearchService;
    private LicenseManager licenseManager;
    private RestViewEntityService restViewEntityService;

    public ProjectCategoryResource(ProjectConfigService projectConfigService,
                                   ProjectConfigManager projectConfigManager,
                                   ProjectCategoryService projectCategoryService,
                                   SmartPermissionManager smartPermissionManager,
                                   JiraAuthenticationContext authenticationContext,
                                   ProjectManager projectManager,
                                   GlobalSettingsService globalSettingsService,
                                   AttachmentIndexer attachmentIndexer,
                                   JsonSerializer jsonSerializer,
                                   NotificationsService notificationsService,
                                   AnalyticsService analyticsService,
                                   ResponseService responseService,
                                   RestrictionsDataSearchService restrictionsDataSearchService,
                                   LicenseManager licenseManager,
                                   RestViewEntityService restViewEntityService) {
        this.projectConfigService = projectConfigService;
        this.projectConfigManager = projectConfigManager;
        this.projectCategoryService = projectCategoryService;
        this.smartPermissionManager = smartPermissionManager;
        this.authenticationContext = authenticationContext;
        this.projectManager = projectManager;
        this.globalSettingsService = globalSettingsService;
        this.attachmentIndexer = attachmentIndexer;
        this.jsonSerializer = jsonSerializer;
        this.notificationsService = notificationsService;
        this.analyticsService = analyticsService;
        this.responseService = responseService;
        this.restrictionsDataSearchService = restrictionsDataSearchService;
        this.licenseManager = licenseManager;
        this.restViewEntityService = restViewEntityService;
    }

    @GET
    @Path("category")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCategories(@QueryParam("projectKey") String projectKey) {
        // Reading categories checks no admin permission, though an unknown key still ends in 403
        // inside getProjectId.
        long projectId = getProjectId(projectKey);
        ProjectConfig projectConfig = projectConfigManager.getOrCreateEmptyProjectConfig(projectId);
        List<AutoDistributionRule> autoDistributionRules = projectConfigManager.getAutoDistributionRulesForProject(projectId);

        // The project's config and its auto-distribution rules are merged into one view entity
        // before serialization.
        ViewEntity viewEntity = restViewEntityService.makeProjectCategories(projectConfig, autoDistributionRules);

        return Response.ok(jsonSerializer.serialize(viewEntity)).build();
    }

    @POST
    @Path("category")
    @Produces({MediaType.APPLICATION_JSON})
    public Response addCategory(@FormParam("projectKey") String projectKey,
                                @FormParam("name") String name,
                                @FormParam("groups") List<String> groups,
                                @FormParam("roles") List<Long> roles,
                                @FormParam("issueTypes") List<Long> issueTypes,
                                @FormParam("users") List<String> users,
                                @FormParam("autoDistributionRuleType") @DefaultValue("") String autoDistributionRuleType,
                                @FormParam("autoDistributionRuleValue") @DefaultValue("") String autoDistributionRuleValue) {

        // A blank key or name is rejected with 412 before any lookup, so getProjectId never sees
        // an empty key on this path.
        if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(name)) {
            return Response.status(Response.Status.PRECONDITION_FAILED).build();
        }
        Long projectId = getProjectId(projectKey);
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(projectId))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Trimmed before both the duplicate lookup and the insert, so the stored name carries no
        // surrounding spaces and the lookup compares the trimmed value.
        name = name.trim();

        List<Category> allCategories = projectCategoryService.getProjectCategories(projectId);
        Optional<Category> category = CategoryUtil.findCategoryByName(allCategories, name);

        // An existing category found by this name is returned by its id with 200 and left
        // unchanged. The groups, roles, issue types, users and rule in this request are ignored,
        // so repeating the same add creates no duplicate.
        if (category.isPresent()) {
            return Response.ok(category.get().getId()).build();
        }

        // The id returned here is the key that the auto-distribution rule below is stored under.
        int categoryId = projectCategoryService.addCategory(projectId, name, groups, roles, issueTypes, users);

        // Rule type and value default to empty strings when the form omits them, and this is the
        // same empty pair that removeCategory writes.
        projectConfigManager.setAutoDistributionRuleForProject(projectId, categoryId, autoDistributionRuleType, autoDistributionRuleValue);

        return Response.ok(categoryId).build();
    }

    @PUT
    @Path("category")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateCategory(@FormParam("projectKey") String projectKey,
                                   @FormParam("catId") Integer catId,
                                   @FormParam("name") String name,
                                   @FormParam("groups") List<String> groups,
                                   @FormParam("roles") List<Long> roles,
                                   @FormParam("issueTypes") List<Long> issueTypes,
                                   @FormParam("users") List<String> users,
                                   @FormParam("autoDistributionRuleType") @DefaultValue("") String autoDistributionRuleType,
                                   @FormParam("autoDistributionRuleValue") @DefaultValue("") String autoDistributionRuleValue) {

        // Unlike addCategory, catId is required here as well; a missing id or a blank key or name
        // gives 412.
        if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(name) || catId == null) {
            return Response.status(Response.Status.PRECONDITION_FAILED).build();
        }
        long projectId = getProjectId(projectKey);
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(getProjectId(projectKey)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        name = name.trim();

        List<Category> allCategories = projectCategoryService.getProjectCategories(projectId);
        Optional<Category> category = CategoryUtil.findCategoryByName(allCategories, name);

        // A name clash is an error only when the match is a different category. For example,
        // category 5 keeping its own name passes, while taking the name of category 7 returns the
        // already-exists response.
        if (category.isPresent() && !category.get().getId().equals(catId)) {
            return responseService.categoryAlreadyExists();
        }

        // The category is written first, then its rule is set under the same catId from the
        // request's rule fields.
        projectCategoryService.updateCategory(projectId, catId, name, groups, roles, issueTypes, users);

        projectConfigManager.setAutoDistributionRuleForProject(projectId, catId, autoDistributionRuleType, autoDistributionRuleValue);

        return Response.ok(catId).build();
    }

    @DELETE
    @Path("category")
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeCategory(@FormParam("projectKey") String projectKey, @FormParam("catId") Integer catId) {
        // The permission check runs before the id is kept, and an unknown key throws 403 from
        // getProjectId inside this check.
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(getProjectId(projectKey)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        long projectId = getProjectId(projectKey);

        projectCategoryService.removeCategoryById(projectId, catId);
        // Writes the empty type and value pair for the removed id, the same call add and update
        // use with real values.
        projectConfigManager.setAutoDistributionRuleForProject(projectId, catId, "", "");

        return Response.ok().build();
    }

    @GET
    @Path("projects")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProjects(@QueryParam("projectKey") String projectKey) {
        Long projectId = getProjectId(projectKey);
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(projectId))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Import candidates are narrowed to projects the caller also administers, which needs the
        // returned list to be mutable for removeIf.
        List<ProjectDataImport> projectDataImport = projectConfigService.getAllProjectConfigurationsForImport(projectId);
        projectDataImport.removeIf(data -> !smartPermissionManager.hasAdminPermission(authenticationContext.getUser(),
                projectManager.getProjectObjByKey(data.getProjectKey())));
        List<ViewEntity> viewEntities = restViewEntityService.makeProjectImportCategoriesViews(projectDataImport);
        return Response.ok(jsonSerializer.serialize(viewEntities)).build();
    }

    @POST
    @Path("import")
    @Produces({MediaType.APPLICATION_JSON})
    public Response importProject(@FormParam("projectKey") String currentProjectKey,
                                  @FormParam("newKey") String importProjectKey) {

        // Both keys are resolved first, so if either project is unknown getProjectId throws 403
        // before any permission check.
        Project targetProject = projectManager.getProjectObjByKey(currentProjectKey);
        long targetProjectId = getProjectId(currentProjectKey);

        Project sourceProject = projectManager.getProjectObjByKey(importProjectKey);
        long sourceProjectId = getProjectId(importProjectKey);

        // The caller must administer both projects, since config is read from the source and
        // written into the target.
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getLoggedInUser(), targetProject)
                || !smartPermissionManager.hasAdminPermission(authenticationContext.getLoggedInUser(), sourceProject)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        projectConfigService.importProjectConfig(sourceProjectId, targetProjectId);

        // Config and rules are read back after the import so the response shows the target
        // project's resulting state.
        ProjectConfig updatedProjectConfig = projectConfigManager.getProjectConfig(targetProjectId);
        List<AutoDistributionRule> autoDistributionRules = projectConfigManager.getAutoDistributionRulesForProject(targetProjectId);


        ViewEntity viewEntity = restViewEntityService.makeProjectImportCategoriesView(targetProject,
                                                                                      updatedProjectConfig,
                                                                                      autoDistributionRules);

        return Response.ok(jsonSerializer.serialize(viewEntity)).build();
    }

    @POST
    @Path("disable")
    @Produces({MediaType.APPLICATION_JSON})
    public Response disable(@FormParam("projectKey") String projectKey, @FormParam("disable") Boolean disable) {
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(getProjectId(projectKey)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // With an inactive license the project is stored as disabled whatever was asked. For
        // example, disable=false under an inactive license stores TRUE and reports
        // isProjectEnabled false, while an active license stores the requested value as sent.
        Boolean projectAppState = licenseManager.isActive() ? disable : Boolean.TRUE;
        projectConfigManager.setAppDisabled(getProjectId(projectKey), projectAppState);

        // The map from the analytics service is extended in place with the global showFD flag
        // (null when unset) and the new enabled state, then returned as JSON.
        Map<String, Object> data = analyticsService.getProjectsRatio();
        data.put("showFD", globalSettingsService.getShowFD().orElse(null));
        data.put("isProjectEnabled", !projectAppState);

        return Response.ok(jsonSerializer.serialize(data)).build();
    }

    @POST
    @Path("image-size")
    @Produces({MediaType.APPLICATION_JSON})
    public Response setImageSize(@FormParam("projectKey") String projectKey, @FormParam("size") Integer size) {
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(getProjectId(projectKey)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The size is stored as sent; this method applies no range check.
        projectConfigManager.setImageSize(getProjectId(projectKey), size);
        return Response.ok().build();
    }

    @POST
    @Path("form-field-type")
    @Produces({MediaType.APPLICATION_JSON})
    public Response setFormsFieldType(@FormParam("projectKey") String projectKey, @FormParam("isDropZones") Boolean isDropZones) {
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(getProjectId(projectKey)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The Boolean is stored per project through the config manager as the forms field type.
        projectConfigManager.setFormsFieldType(getProjectId(projectKey), isDropZones);
        return Response.ok().build();
    }

    @POST
    @Path("enable-fd")
    @Produces({MediaType.APPLICATION_JSON})
    public Response enableFD(@FormParam("projectKey") String projectKey, @FormParam("enable") Boolean enable) {
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(getProjectId(projectKey)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The flag goes to the global settings service, not the project config, so it is the same
        // value disable reports as showFD for any project.
        globalSettingsService.setShowFD(enable);
        return Response.ok().build();
    }

    @POST
    @Path("reorder")
    @Produces({MediaType.APPLICATION_JSON})
    public Response reorder(@FormParam("projectKey") String projectKey, @FormParam("ids") List<Integer> ids) {
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(getProjectId(projectKey)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The order of ids in the request is passed on as the new position order for the project's
        // categories.
        projectConfigManager.setCommonCategoryPositions(getProjectId(projectKey), ids);

        return Response.ok().build();
    }

    @POST
    @Path("index")
    @Produces({MediaType.APPLICATION_JSON})
    public Response index() {
        ApplicationUser user = authenticationContext.getUser();
        // Indexing covers all issues rather than one project, so it is limited to system admins.
        if (!smartPermissionManager.isSystemAdmin(user)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Indexing runs on a new thread so the request returns 200 at once, and each POST starts
        // another thread. The user is read on the request thread and passed in, and progress is
        // polled through GET index.
        new Thread(() -> {
            attachmentIndexer.indexAllIssues(user);
        }).start();
        return Response.ok().build();
    }

    @GET
    @Path("index")
    @Produces({MediaType.APPLICATION_JSON})
    public Response indexStatus() {
        if (!smartPermissionManager.isSystemAdmin(authenticationContext.getUser())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The indexer's status object is serialized for polling while the background thread runs.
        return Response.ok(jsonSerializer.serialize(attachmentIndexer.getIndexingStatus())).build();
    }

    @GET
    @Path("notification-help")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getNotificationHelp() {
        ApplicationUser user = authenticationContext.getUser();
        // The body is true when no record exists yet for this user. The record is then written as
        // false, so later calls return false as long as the lookup finds it.
        Notifications notifications = notificationsService.getNotification("project-config-help", user.getKey());
        notificationsService.setNotification("project-config-help", user.getKey(), false);
        return Response.ok(notifications == null).build();
    }

    @GET
    @Path("usergrouprolesearch")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchRoleGroupUser(@QueryParam("projectKey") String projectKey,
                                        @QueryParam("query") String query,
                                        @QueryParam("limit") int limit) {
        // This endpoint resolves the project itself and answers an unknown key with 403 instead of
        // going through getProjectId.
        Project project = projectManager.getProjectObjByKey(projectKey);

        if (project == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (!smartPermissionManager.hasAdminPermission(user, project)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // limit is a primitive int, so an absent query parameter arrives as 0 and is passed to the
        // search unchanged.
        UserGroupRoleEntity userGroupRoleEntity = restrictionsDataSearchService.searchUserGroupRole(query, project, limit);
        return Response.ok(jsonSerializer.serialize(userGroupRoleEntity)).build();
    }

    @GET
    @Path("categories-selected-data")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDataForSelectedOptionsSelect2(@QueryParam("projectKey") String projectKey) {
        if (!smartPermissionManager.hasAdminPermission(authenticationContext.getUser(), projectManager.getProjectObj(getProjectId(projectKey)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The service's result for this project id is serialized to JSON unchanged.
        return Response.ok(jsonSerializer.serialize(restrictionsDataSearchService.getDataForSelectedOptions(getProjectId(projectKey)))).build();
    }

    @GET
    @Path("get")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    public Response getCategoriesOld(@QueryParam("projectKey") String projectKey) {
        // Old path kept as an alias, returning exactly what GET category returns.
        return getCategories(projectKey);
    }

    @POST
    @Path("add")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    public Response addCategoryOld(@FormParam("projectKey") String projectKey,
                                   @FormParam("name") String name,
                                   @FormParam("groups") List<String> groups,
                                   @FormParam("roles") List<Long> roles,
                                   @FormParam("issueTypes") List<Long> issueTypes,
                                   @FormParam("users") List<String> users) {
        // Old clients send no rule fields, so the empty pair is passed and a category added this
        // way gets an empty rule.
        return addCategory(projectKey, name, groups, roles, issueTypes, users, "", "");
    }

    @POST
    @Path("update")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    public Response updateCategoryOld(@FormParam("projectKey") String projectKey,
                                      @FormParam("catId") Integer catId,
                                      @FormParam("name") String name,
                                      @FormParam("groups") List<String> groups,
                                      @FormParam("roles") List<Long> roles,
                                      @FormParam("issueTypes") List<Long> issueTypes,
                                      @FormParam("users") List<String> users) {
        // Forwards with the empty rule pair, the same values removeCategory writes, so an update
        // through this path sets the category's rule to that pair.
        return updateCategory(projectKey, catId, name, groups, roles, issueTypes, users, "", "");
    }

    @POST
    @Path("remove")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    public Response removeCategoryOld(@FormParam("projectKey") String projectKey, @FormParam("catId") Integer catId) {
        // Old path kept as an alias for DELETE category.
        return removeCategory(projectKey, catId);
    }

    /**
     * Maps a project key to its id. A key with no matching project becomes a
     * WebApplicationException carrying 403, which JAX-RS returns as that status, so every endpoint
     * using this answers 403 rather than 404 for an unknown key.
     */
    private Long getProjectId(String projectKey) {
        return Optional.ofNullable(projectManager.getProjectObjByKey(projectKey)).map(Project::getId)
                .orElseThrow(() -> new WebApplicationException(Response.Status.FORBIDDEN));
    }
}
