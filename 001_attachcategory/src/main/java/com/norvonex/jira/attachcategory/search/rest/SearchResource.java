/*
 * Serves a JSON GET endpoint that searches restriction options matching a text query, either
 * within one project or, when no project is found, outside any project. It first resolves the
 * project from the id and checks that the logged-in user holds admin rights on that project, or
 * system-admin rights when there is no project. Only after that check passes does it hand the
 * query, project and limit to RestrictionsSearchService and return that service's view entity as
 * the response body.
 */
package com.norvonex.jira.attachcategory.search.rest;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.search.RestrictionsSearchService;
import com.norvonex.jira.attachcategory.search.entity.RestrictionOptionsViewEntity;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("search")
public class SearchResource {

    private ProjectManager projectManager;
    private SmartPermissionManager smartPermissionManager;
    private JiraAuthenticationContext authenticationContext;
    private RestrictionsSearchService restrictionsSearchService;

    public SearchResource(ProjectManager projectManager, SmartPermissionManager smartPermissionManager,
                          JiraAuthenticationContext authenticationContext, RestrictionsSearchService restrictionsSearchService) {
        this.projectManager = projectManager;
        this.smartPermissionManager = smartPermissionManager;
        this.authenticationContext = authenticationContext;
        this.restrictionsSearchService = restrictionsSearchService;
    }

    /**
     * A failed check answers 403 with no body, and a passed one answers 200 with the entity.
     * Because limit is a primitive int, JAX-RS sets it to 0 when the query string leaves it out.
     */
    @GET
    @Path("restriction/options")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchRoleGroupUser(@QueryParam("projectId") @Nullable Long projectId,
                                        @QueryParam("query") String query,
                                        @QueryParam("limit") int limit) {
        Project project = projectManager.getProjectObj(projectId);
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // Without a resolved project the search is not tied to any project, so only a system
        // administrator may run it; with a project, admin permission on that project is enough. A
        // null project is passed on to the search service as it is.
        if (project == null) {
            if (!smartPermissionManager.isSystemAdmin(user)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } else {
            if (!smartPermissionManager.hasAdminPermission(user, project)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        }
        final RestrictionOptionsViewEntity viewEntity = restrictionsSearchService.searchRestrictionOptions(query, project, limit);
        return Response.ok(viewEntity).build();
    }
}
