/*
 * Exposes scheme operations over REST under the "scheme" path: reading, creating, updating,
 * copying and deleting schemes, and linking schemes to Jira projects. Each mutating endpoint first
 * reads the logged-in user and checks it through SmartPermissionManager, returning
 * ResponseService's restricted response on failure. Otherwise it delegates to
 * SchemeCategoryService or SchemeCategoryManager, maps the result into a view entity, and wraps
 * that in a response entity. Update and delete run their work through LockService.invokeWithLock.
 * Outcomes built in this class, including "not found" and "not updated" bodies, are sent with HTTP
 * 200, so clients must inspect the body rather than the status.
 */
package com.norvonex.jira.attachcategory.scheme.rest;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.analytics.AnalyticsService;
import com.norvonex.jira.attachcategory.lock.LockService;
import com.norvonex.jira.attachcategory.lock.LockedEntity;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.rest.response.ErrorResponseEntity;
import com.norvonex.jira.attachcategory.rest.response.ResponseService;
import com.norvonex.jira.attachcategory.rest.response.SearchResponseEntity;
import com.norvonex.jira.attachcategory.rest.response.SuccessResponseEntity;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryService;
import com.norvonex.jira.attachcategory.scheme.dto.SchemeDTOService;
import com.norvonex.jira.attachcategory.scheme.dto.entity.UpdateSchemeProjectsResult;
import com.norvonex.jira.attachcategory.scheme.rest.view.associate.SchemeAssociatedViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.create.SchemeCreateEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.preview.PreviewSchemeViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.SchemeProjectListViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.SchemeViewEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.update.SchemeUpdateEntity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("scheme")
public class SchemeResource {

    /**
     * Collaborators are supplied once through the constructor and only read afterwards, so a
     * resource instance carries no per-request state.
     */
    private LockService lockService;
    private ProjectManager projectManager;
    private ResponseService responseService;
    private SchemeDTOService schemeDTOService;
    private AnalyticsService analyticsService;
    private SchemeCategoryManager schemeCategoryManager;
    private SchemeCategoryService schemeCategoryService;
    private SmartPermissionManager smartPermissionManager;
    private JiraAuthenticationContext authenticationContext;

    public SchemeResource(final LockService lockService,
                          final ProjectManager projectManager,
                          final ResponseService responseService,
                          final SchemeDTOService schemeDTOService,
                          final AnalyticsService analyticsService,
                          final SchemeCategoryManager schemeCategoryManager,
                          final SchemeCategoryService schemeCategoryService,
                          final SmartPermissionManager smartPermissionManager,
                          final JiraAuthenticationContext authenticationContext) {
        this.lockService = lockService;
        this.projectManager = projectManager;
        this.responseService = responseService;
        this.schemeDTOService = schemeDTOService;
        this.analyticsService = analyticsService;
        this.schemeCategoryManager = schemeCategoryManager;
        this.schemeCategoryService = schemeCategoryService;
        this.smartPermissionManager = smartPermissionManager;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Gets the scheme by the specified id
     *
     * @param schemeId id of the scheme
     * @return 200 response with SchemeViewEntity
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getScheme(@QueryParam(value = "schemeId") final int schemeId) {
        // An unknown id yields an empty Optional, which becomes an empty SuccessResponseEntity
        // rather than an error status. No permission check is made for this read.
        final SuccessResponseEntity responseEntity = schemeCategoryManager.getScheme(schemeId)
                .map(SchemeViewEntity::new).map(SuccessResponseEntity::new)
                .orElseGet(SuccessResponseEntity::new);
        return Response.ok(responseEntity).build();
    }

    /**
     * Creates a new scheme
     *
     * @param entity an entity to store
     * @return 200 response with SchemeViewEntity
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createScheme(final SchemeCreateEntity entity) {
        final ApplicationUser currentUser = authenticationContext.getLoggedInUser();
        // Optional.map turns a null result from getProjectObj into an empty Optional. A request
        // naming a non-existent project is therefore treated like one with no project and falls
        // through to the system-admin check.
        final Optional<Project> projectOptional = entity.getProjectIdOptional()
                .map(projectId -> projectManager.getProjectObj(projectId));
        // A scheme tied to a project needs admin rights on that project only, while a scheme with
        // no project needs system admin.
        if (projectOptional.isPresent()) {
            if (!smartPermissionManager.hasAdminPermission(currentUser, projectOptional.get())) {
                return responseService.restricted();
            }
        } else if (!smartPermissionManager.isSystemAdmin(currentUser)) {
            return responseService.restricted();
        }

        // If the create entity cannot be converted (empty Optional), nothing is created and an
        // empty success entity is returned. The project id goes to createScheme separately from
        // the converted scheme entity.
        final SuccessResponseEntity responseEntity = schemeDTOService.toSchemeEntity(entity, currentUser)
                .map(schemeEntity -> schemeCategoryService.createScheme(schemeEntity, entity.getProjectId()))
                .map(SchemeViewEntity::new).map(SuccessResponseEntity::new)
                .orElseGet(SuccessResponseEntity::new);
        return Response.ok(responseEntity).build();
    }

    /**
     * Updates the scheme
     *
     * @param updateEntity an entity to update
     * @return 200 response with SchemeViewEntity
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateScheme(final SchemeUpdateEntity updateEntity) {
        final ApplicationUser currentUser = authenticationContext.getLoggedInUser();
        // The permission check receives the whole update entity, so it can judge rights from its
        // contents before any lock is taken.
        if (!smartPermissionManager.canUpdateScheme(currentUser, updateEntity)) {
            return responseService.restricted();
        }
        // Conversion and update both run inside invokeWithLock, keyed by the update entity.
        // flatMap is used because updateScheme itself returns an Optional; an empty result at
        // either step gives an empty success entity.
        final SuccessResponseEntity responseEntity = lockService.invokeWithLock(updateEntity, entity ->
                schemeDTOService.toSchemeEntity(entity, currentUser)
                        .flatMap(schemeCategoryService::updateScheme)
                        .map(SchemeViewEntity::new)
                        .map(SuccessResponseEntity::new)
                        .orElseGet(SuccessResponseEntity::new));
        return Response.ok(responseEntity).build();
    }

    /**
     * Deletes the scheme
     *
     * @param schemeId id of the scheme to delete
     * @return 200 with schemeId
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteScheme(@FormParam("hash") final int hash,
                                         @FormParam("schemeId") final int schemeId) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        // Only system admins may delete, whatever projects the scheme is linked to.
        if (!smartPermissionManager.isSystemAdmin(user)) {
            return responseService.restricted();
        }
        // The scheme id is paired with the client-supplied hash so the lock service can work on
        // this scheme under that hash.
        final LockedEntity<Integer> lockedEntity = LockedEntity.create(schemeId, hash);
        // The value returned by invokeWithLock is not used.
        lockService.invokeWithLock(lockedEntity, schemeCategoryManager::deleteScheme);
        // The response echoes the requested schemeId as its payload.
        final SuccessResponseEntity responseEntity = new SuccessResponseEntity<>(schemeId);
        return Response.ok(responseEntity).build();
    }

    /**
     * Gets a list of schemes without their projects
     *
     * @return 200 with list of PreviewSchemeViewEntity
     */
    @GET
    @Path("list")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSchemeList() {
        // Returns a bare JSON array with no SuccessResponseEntity wrapper, using the lighter
        // preview view for each scheme.
        final List<PreviewSchemeViewEntity> viewEntities = schemeCategoryManager.getSchemes().stream()
                .map(PreviewSchemeViewEntity::new).collect(Collectors.toList());
        return Response.ok(viewEntities).build();
    }

    /**
     * Gets list of all schemes
     *
     * @return 200 with list of SchemeViewEntity
     */
    @GET
    @Path("select")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSchemesForSelect() {
        // Same source list as the "list" endpoint, but each scheme is mapped to the full
        // SchemeViewEntity.
        final List<SchemeViewEntity> viewEntities = schemeCategoryManager.getSchemes().stream()
                .map(SchemeViewEntity::new).collect(Collectors.toList());
        return Response.ok(viewEntities).build();
    }

    /**
     * Find the scheme by the name
     *
     * @param name scheme name
     * @return 200 with SearchResponseEntity of PreviewSchemeViewEntity
     */
    @GET
    @Path("find")
    @Produces(MediaType.APPLICATION_JSON)
    public Response findSchemeByName(@QueryParam("name") final String name) {
        // A name with no match gives an empty SearchResponseEntity instead of an error, so callers
        // can treat "no result" as a normal search outcome.
        final SearchResponseEntity<PreviewSchemeViewEntity> searchResponseEntity =
                schemeCategoryManager.findSchemeByName(name)
                        .map(PreviewSchemeViewEntity::new)
                        .map(SearchResponseEntity::new)
                        .orElseGet(SearchResponseEntity::new);
        return Response.ok(searchResponseEntity).build();
    }

    /**
     * Copies scheme with specified name and id
     *
     * @param schemeId id of scheme
     * @param schemeName name of new scheme
     * @return copied scheme
     */
    @POST
    @Path("copy")
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyScheme(@FormParam("schemeId") final int schemeId,
                               @FormParam("schemeName") final String schemeName) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        // Copying is limited to system admins.
        if (!smartPermissionManager.isSystemAdmin(user)) {
            return responseService.restricted();
        }
        // copyScheme yields an Optional; if it is empty, the client receives an empty success
        // entity.
        final SuccessResponseEntity<PreviewSchemeViewEntity> responseEntity =
                schemeCategoryService.copyScheme(schemeId, schemeName)
                        .map(PreviewSchemeViewEntity::new)
                        .map(SuccessResponseEntity::new)
                        .orElseGet(SuccessResponseEntity::new);
        return Response.ok(responseEntity).build();
    }

    /**
     * Gets the scheme of the project
     *
     * @param projectId project id
     * @return 200 with the scheme for project, or an empty entity if no scheme
     */
    @GET
    @Path("project")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSchemeForProject(@QueryParam("projectId") final long projectId) {
        // Looks the scheme up by the project it is assigned to. A project with no scheme gives an
        // empty success entity.
        final SuccessResponseEntity responseEntity = schemeCategoryManager.getSchemeByProjectId(projectId)
                .map(SchemeViewEntity::new).map(SuccessResponseEntity::new)
                .orElseGet(SuccessResponseEntity::new);
        return Response.ok(responseEntity).build();
    }

    /**
     * Assigns a project to the scheme
     *
     * @param schemeId id of scheme
     * @param jiraProjectId id of assigning project
     * @return 200 response with the assignment result
     */
    @PUT
    @Path("project")
    @Produces(MediaType.APPLICATION_JSON)
    public Response assignSchemeWithProject(@FormParam("schemeId") final int schemeId,
                                            @FormParam("jiraProjectId") final long jiraProjectId) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        // The project is resolved before the permission check, so hasAdminPermission never
        // receives a null project. A missing project gets the projectNotFound response.
        final Project project = projectManager.getProjectObj(jiraProjectId);
        if (project == null) {
            return responseService.projectNotFound();
        }
        if (!smartPermissionManager.hasAdminPermission(user, project)) {
            return responseService.restricted();
        }
        // The boolean result of the assignment is returned as the payload, whether it is true or
        // false.
        final boolean isAssigned = schemeCategoryService.assignProjectWithScheme(schemeId, jiraProjectId);
        final SuccessResponseEntity responseEntity = new SuccessResponseEntity<>(isAssigned);
        return Response.ok(responseEntity).build();
    }

    /**
     * Gets list projects for scheme
     *
     * @param schemeId id of scheme for checking
     * @return 200 response with SchemeProjectListViewEntity
     */
    @GET
    @Path("projects")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectsForScheme(@QueryParam("schemeId") final int schemeId) {
        // Same lookup as getScheme, but mapped to the view that lists the scheme's projects.
        final SuccessResponseEntity responseEntity = schemeCategoryManager.getScheme(schemeId)
                .map(SchemeProjectListViewEntity::new).map(SuccessResponseEntity::new)
                .orElseGet(SuccessResponseEntity::new);
        return Response.ok(responseEntity).build();
    }

    /**
     * Updates projects
     *
     * @param schemeId id of scheme
     * @param jiraProjectIds jiraProjectIds. Current list of projects for the scheme
     * @return 200 response with SchemeAssociatedViewEntity
     */
    @PUT
    @Path("projects")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSchemeProjects(@FormParam("schemeId") final int schemeId,
                                         @FormParam("jiraProjectIds") final List<Long> jiraProjectIds) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        // Replacing a scheme's whole project list requires system admin, unlike assigning one
        // project, which only needs admin on that project.
        if (!smartPermissionManager.isSystemAdmin(user)) {
            return responseService.restricted();
        }
        // If the scheme does not exist, the Optional is empty and the body carries a NOT_FOUND
        // ErrorResponseEntity while the HTTP status stays 200.
        return schemeCategoryManager.getScheme(schemeId).map(scheme -> {
            // The TreeSet removes duplicates and sorts the ids before they reach the service. For
            // example, [5, 3, 5] becomes {3, 5}.
            final UpdateSchemeProjectsResult result = schemeCategoryService.updateSchemeProjects(schemeId, new TreeSet<>(jiraProjectIds), user);
            // A result that is not updated is reported as a CONFLICT ErrorResponseEntity in a 200
            // response.
            if (!result.isUpdated()) {
                return Response.ok(new ErrorResponseEntity(Response.Status.CONFLICT, "not updated")).build();
            }
            // The scheme is read again after the update so the view reflects the new project list.
            // The unchecked get() relies on the scheme still existing after the first lookup.
            final SchemeViewEntity schemeViewEntity = schemeCategoryManager.getScheme(schemeId).map(SchemeViewEntity::new).get();
            // Project types are fetched for every id in the result's full set, and the view uses
            // them together with the added and removed ids.
            final Map<Long, String> projectTypeById = analyticsService.getProjectTypes(result.getAll());
            final SchemeAssociatedViewEntity schemeAssociatedViewEntity = new SchemeAssociatedViewEntity(schemeViewEntity,
                    projectTypeById, result.getAddedJiraProjectIds(), result.getRemovedJiraProjectIds());
            final SuccessResponseEntity responseEntity = new SuccessResponseEntity<>(schemeAssociatedViewEntity);
            return Response.ok(responseEntity).build();
        }).orElseGet(() -> Response.ok(new ErrorResponseEntity(Response.Status.NOT_FOUND, "not updated")).build());
    }

    /**
     * Returns the project ids that schemes already use, wrapped in a success entity. No permission
     * check is made here.
     */
    @GET
    @Path("/projects/consumed")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConsumedProjectIds() {
        final SuccessResponseEntity responseEntity = new SuccessResponseEntity<>(schemeCategoryManager.getConsumedProjectIds());
        return Response.ok(responseEntity).build();
    }

}
