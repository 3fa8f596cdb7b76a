/*
 * REST endpoints under analytics let the web UI read and switch the analytics tracking flag, and
 * read the server hash, the plugin version, license facts and whether the caller is anonymous, all
 * as plain text. Each method reads the current user from the authentication context, applies its
 * own check, then passes the work to AnalyticsService, PluginAccessor or LicenseManager. Switching
 * tracking needs a system admin, while the server hash and plugin version need a logged-in user.
 * Only isAnonymous carries @AnonymousAllowed.
 */
package com.norvonex.jira.attachcategory.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.service.AnalyticsService;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("analytics")
public class AnalyticsResource {

    private static Logger log = LoggerFactory.getLogger(AnalyticsResource.class);

    private JiraAuthenticationContext authenticationContext;
    private AnalyticsService analyticsService;
    private SmartPermissionManager smartPermissionManager;
    private PluginAccessor pluginAccessor;

    private LicenseManager licenseManager;

    /**
     * All collaborators come in through the constructor, and the resource keeps no other state
     * between requests.
     */
    public AnalyticsResource(JiraAuthenticationContext authenticationContext,
            AnalyticsService analyticsService,
            SmartPermissionManager smartPermissionManager,
            PluginAccessor pluginAccessor,
            LicenseManager licenseManager) {
        this.authenticationContext = authenticationContext;
        this.analyticsService = analyticsService;
        this.smartPermissionManager = smartPermissionManager;
        this.pluginAccessor = pluginAccessor;
        this.licenseManager = licenseManager;
    }

    @GET
    @Path("activeGA")
    @Produces(MediaType.TEXT_HTML)
    public Response isActiveGA() {
        // Sends the service's Boolean back as the text true or false.
        return Response.ok(analyticsService.isActiveGA().toString()).build();
    }

    @POST
    @Path("setActiveGA")
    public Response setActiveGA(@FormParam("active") Boolean active) {
        ApplicationUser user = authenticationContext.getUser();

        // Only system admins may switch tracking; anyone else gets 403 before any state changes.
        if (!smartPermissionManager.isSystemAdmin(user)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        analyticsService.setActiveGA(active);
        String state = active ? "activated" : "deactivated";

        // Written at warn level so the change, and the display name and email of the admin who
        // made it, stand out in the server log.
        log.warn("Smart Attachment - Google Analytics Tracking " + state + " by " + user.getDisplayName() + "[" + user.getEmailAddress() + "]");

        return Response.ok().build();
    }

    @GET
    @Path("notification")
    @Produces(MediaType.TEXT_HTML)
    public Response isShowGANotification() {
        Boolean isSysAdmin = smartPermissionManager.isSystemAdmin(authenticationContext.getUser());
        Boolean showNotification = analyticsService.isShowNotification();
        // True only when the service asks for the notification and the caller is a system admin;
        // for example, show=true for a non-admin yields false.
        return Response.ok(String.valueOf(showNotification && isSysAdmin)).build();
    }

    @GET
    @Path("serverHash")
    @Produces(MediaType.TEXT_HTML)
    public Response getServerHash() {
        ApplicationUser user = authenticationContext.getUser();
        // Anonymous callers get 403; any logged-in user may read the hash.
        if(user == null){
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        return Response.ok(analyticsService.getServerHash()).build();
    }

    @GET
    @Path("pluginVersion")
    @Produces(MediaType.TEXT_HTML)
    public Response getPluginVersion() {
        ApplicationUser user = authenticationContext.getUser();
        if(user == null){
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Looks up this app by its fixed plugin key among the enabled plugins and returns that
        // plugin's version string.
        Plugin plugin = pluginAccessor.getEnabledPlugin("com.norvonex.jira.smart-attachments");
        return Response.ok(plugin.getPluginInformation().getVersion()).build();
    }

    @GET
    @Path("isAnonymous")
    @Produces(MediaType.TEXT_HTML)
    @AnonymousAllowed
    public Response isAnonymous() {
        // Reports true for anonymous requests, which the annotation above lets reach this method.
        return Response.ok(String.valueOf(authenticationContext.getUser() == null)).build();
    }

    @GET
    @Path("licenseSize")
    @Produces(MediaType.TEXT_HTML)
    public Response getLicenseSize() {
        // The license manager's value goes straight into the response body, and licenseType below
        // works the same way.
        return Response.ok(licenseManager.licenseSize()).build();
    }

    @GET
    @Path("licenseType")
    @Produces(MediaType.TEXT_HTML)
    public Response getLicenseType() {
        return Response.ok(licenseManager.getLargestJiraApplicationLicenseType()).build();
    }
}
