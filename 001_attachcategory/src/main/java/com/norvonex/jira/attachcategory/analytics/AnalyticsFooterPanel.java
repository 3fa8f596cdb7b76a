/*
 * Renders the analytics footer that Jira adds to its pages, choosing between a basic and an
 * extended Velocity panel for each request. Anonymous visitors always get the basic panel.
 * Logged-in users get the extended panel when tracking is active, or on any maintenance page even
 * if tracking is off. The extended panel's context mixes license data from LicenseManager, the
 * installed plugin version, and the hashed server id and deployment type from AnalyticsService.
 * The same GA state drives both the active check and the one-time alert for system administrators.
 */
package com.norvonex.jira.attachcategory.analytics;

import com.atlassian.jira.plugin.navigation.FooterModuleDescriptor;
import com.atlassian.jira.plugin.navigation.PluggableFooter;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.velocity.VelocityManager;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class AnalyticsFooterPanel implements PluggableFooter {
    private final LicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final VelocityManager velocityManager;
    private final AnalyticsService analyticsService;
    private final JiraWebResourceManager webResourceManager;
    private final SmartPermissionManager smartPermissionManager;
    private final JiraAuthenticationContext authenticationContext;

    public AnalyticsFooterPanel(LicenseManager licenseManager,
                                @ComponentImport PluginAccessor pluginAccessor,
                                VelocityManager velocityManager,
                                AnalyticsService analyticsService,
                                JiraWebResourceManager webResourceManager,
                                SmartPermissionManager smartPermissionManager,
                                JiraAuthenticationContext authenticationContext) {
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.velocityManager = velocityManager;
        this.analyticsService = analyticsService;
        this.webResourceManager = webResourceManager;
        this.smartPermissionManager = smartPermissionManager;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Nothing is set up here, and the descriptor is not kept.
     */
    public void init(FooterModuleDescriptor footerModuleDescriptor) {
    }

    /**
     * The full and small footers render identical HTML.
     */
    public String getFullFooterHtml(HttpServletRequest request) {
        return doRenderAnalyticsPanel(request);
    }

    public String getSmallFooterHtml(HttpServletRequest request) {
        return doRenderAnalyticsPanel(request);
    }

    /**
     * Decision order: no user gives the basic panel; otherwise an inactive GA state gives the
     * basic panel unless the URI is the maintenance page. Example: an admin on
     * SmartAttachmentsMaintenance.jspa with tracking off still gets the extended panel.
     */
    private String doRenderAnalyticsPanel(HttpServletRequest request) {
        Optional<ApplicationUser> applicationUserOptional = getCurrentUser();

        if (!applicationUserOptional.isPresent()) {
            return getEncodedBasicAnalyticsPanel();
        }
        if (!analyticsService.isActiveGA() && !isMaintenancePage(request)) {
            return getEncodedBasicAnalyticsPanel();
        }
        ApplicationUser currentUser = applicationUserOptional.get();
        Map<String, Object> context = getRenderContext(currentUser);
        return getEncodedExtendedAnalyticsPanel(context);
    }

    /**
     * A new map is built on every call, so nothing is shared between requests; the template reads
     * these seven keys by name.
     */
    private Map<String, Object> getRenderContext(ApplicationUser currentUser) {
        Map<String, Object> context = new HashMap<>();
        // True only for a system administrator while no GA state has been stored yet.
        context.put("showAlertMessage", isNeedToShowAnalyticsAlertMessage(currentUser));
        context.put("webResourceManager", webResourceManager);
        context.put("pluginVersion", getPluginVersion());
        context.put("serverHash", analyticsService.getServerHash());
        context.put("licenseSize", licenseManager.licenseSize());
        context.put("licenseType", licenseManager.getLargestJiraApplicationLicenseType());
        context.put("deploymentType", analyticsService.getDeploymentType());
        return context;
    }

    private Optional<ApplicationUser> getCurrentUser() {
        return Optional.ofNullable(authenticationContext.getLoggedInUser());
    }

    /**
     * Once any GA choice is saved, wasAnalyticsAlertShown turns true and the alert stops for every
     * admin.
     */
    private boolean isNeedToShowAnalyticsAlertMessage(ApplicationUser user) {
        return smartPermissionManager.isSystemAdmin(user) && !analyticsService.wasAnalyticsAlertShown();
    }

    /**
     * Reads the version from the enabled plugin registered under this fixed key.
     */
    private String getPluginVersion() {
        return pluginAccessor
                .getEnabledPlugin("com.norvonex.jira.smart-attachments")
                .getPluginInformation()
                .getVersion();
    }

    private String getEncodedExtendedAnalyticsPanel(Map<String, Object> context) {
        return velocityManager.getEncodedBody("vm/footer/", "extended-analytics-panel.vm", "UTF-8", context);
    }

    /**
     * The basic panel gets only the web resource manager, so it never sees user, license or server
     * data.
     */
    private String getEncodedBasicAnalyticsPanel() {
        Map<String, Object> context = new HashMap<>();
        context.put("webResourceManager", webResourceManager);
        return velocityManager.getEncodedBody("vm/footer/", "basic-analytics-panel.vm", "UTF-8", context);
    }

    /**
     * A plain substring test, so any URI containing the action name counts, whatever its path or
     * context.
     */
    private boolean isMaintenancePage(HttpServletRequest request) {
        return request.getRequestURI().contains("SmartAttachmentsMaintenance.jspa");
    }

}
