/*
 * JAX-RS resource under /lock with three form-encoded POST endpoints that hand their work to
 * LockService. "try" asks for a lock on a target for the logged-in user, while "extend" and
 * "release" act on a lock named only by its hash. Results from try and extend go through
 * LockViewFactory to become JSON views. Release returns an empty 200 response once the service
 * call returns.
 */
package com.norvonex.jira.attachcategory.lock.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.lock.LockService;
import com.norvonex.jira.attachcategory.lock.dto.LockResult;
import com.norvonex.jira.attachcategory.lock.rest.view.LockViewFactory;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/lock")
public class LockResource {

    private LockService lockService;
    private LockViewFactory lockViewFactory;
    private JiraAuthenticationContext jiraAuthenticationContext;

    public LockResource(LockService lockService,
                        LockViewFactory lockViewFactory,
                        JiraAuthenticationContext jiraAuthenticationContext) {

        this.lockService = lockService;
        this.lockViewFactory = lockViewFactory;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @POST
    @Path("try")
    @Produces(MediaType.APPLICATION_JSON)
    public Response tryLock(@FormParam("target") String targetName,
                            @FormParam("reason") String reason) {

        // The owner key is taken from the current session, not from a form field.
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        String userKey = user.getKey();

        // The view is built from whatever LockResult the service returns, success or not, so a
        // client reads the status flag to learn whether it got the lock.
        LockResult lockResult = lockService.tryToLock(targetName, userKey, reason);

        return Response
            .ok(lockViewFactory.getLockResultView(lockResult))
            .build();
    }

    @POST
    @Path("extend")
    @Produces(MediaType.APPLICATION_JSON)
    public Response extendLock(@FormParam("hash") Integer hash) {

        // The service's boolean is passed through unchanged; extend returns no lock details.
        boolean result = lockService.extendLock(hash);

        return Response
            .ok(lockViewFactory.getLockExtendView(result))
            .build();
    }

    @POST
    @Path("release")
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseLock(@FormParam("hash") Integer hash) {

        lockService.releaseLock(hash);

        return Response.ok().build();
    }
}
