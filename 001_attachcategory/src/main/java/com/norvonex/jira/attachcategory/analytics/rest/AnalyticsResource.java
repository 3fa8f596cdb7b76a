/*
 * REST endpoint at "analytics" that lets a system administrator switch tracking on or off. Each
 * change is logged with the acting user's name and email.
 */
package com.norvonex.jira.attachcategory.analytics.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.norvonex.jira.attachcategory.analytics.AnalyticsService;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("analytics")
public class AnalyticsResource {

    private static Logger log = LoggerFactory.getLogger(AnalyticsResource.class);

    private AnalyticsService analyticsService;
    private SmartPermissionManager smartPermissionManager;
    private JiraAuthenticationContext authenticationContext;

    @Autowired
    public AnalyticsResource(AnalyticsService analyticsService,
                             SmartPermissionManager smartPermissionManager,
                             @JiraImport JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
        this.analyticsService = analyticsService;
        this.smartPermissionManager = smartPermissionManager;
    }

    /**
     * A missing "active" form field binds as false under JAX-RS, so it deactivates tracking.
     */
    @POST
    public Response setAnalyticsState(@FormParam("active") boolean active) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // Callers who are not system administrators get 403, and the stored state is left
        // unchanged.
        if (!smartPermissionManager.isSystemAdmin(user)) { return Response.status(Response.Status.FORBIDDEN).build(); }
        analyticsService.setAnalyticsState(active);
        // The log line is written only after the state has been saved.
        String state = active ? "activated" : "deactivated";
        log.warn("Smart Attachment - Google Analytics Tracking " + state + " by " + user.getDisplayName()
                + "[" + user.getEmailAddress() + "]");
        return Response.ok().build();
    }
}
