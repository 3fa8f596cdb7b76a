/*
 * Serves a project-level admin page for the project named by the projectKey request parameter.
 * doExecute resolves the project and requires project admin, global admin or system admin
 * permission. It then stores the project as a request attribute before delegating to the default
 * execution. The getters read from that project, so they depend on doExecute having set it first.
 */
package com.norvonex.jira.attachcategory.actions;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.norvonex.jira.attachcategory.analytics.AnalyticsService;
import com.norvonex.jira.attachcategory.license.LicenseManager;

import java.util.Optional;
import java.util.stream.Collectors;

public class SmartAttachmentsProjectAction extends JiraWebActionSupport {
    private Project project;
    private LicenseManager licenseManager;
    private AnalyticsService analyticsService;
    private JiraWebResourceManager webResourceManager;

    public SmartAttachmentsProjectAction(LicenseManager licenseManager,
                                         AnalyticsService analyticsService,
                                         JiraWebResourceManager webResourceManager) {
        this.licenseManager = licenseManager;
        this.analyticsService = analyticsService;
        this.webResourceManager = webResourceManager;
    }

    @Override
    protected String doExecute() throws Exception {
        Optional<String> paramProjectKey = getRequestParamProjectKey();
        if (paramProjectKey.isPresent()) {
            project = getProject(paramProjectKey.get());
            if (project == null) {
                return "error";
            }
            if (!hasProjectPermission(ProjectPermissions.ADMINISTER_PROJECTS, project) &&
                    !hasGlobalPermission(GlobalPermissionKey.ADMINISTER) &&
                    !isSystemAdministrator()) {
                return "no-permissions";
            }
            // Stores the project under this fixed attribute name, which must match exactly the
            // name used by whatever reads the attribute.
            String attr = "com.atlassian.jira.projectconfig.util.ServletRequestProjectConfigRequestCache:project";
            getHttpRequest().setAttribute(attr, project);
            return super.doExecute();
        }
        return "error";
    }

    public String doDefault() throws Exception {
        return "success";
    }

    public JiraWebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Joins the project's issue type ids with commas and no spaces, so ids 10000 and 10001 give
     * "10000,10001". It dereferences project, so it fails if doExecute did not set it.
     */
    public String getProjectIssueTypeIdsRaw() {
        return project.getIssueTypes().stream()
                .map(IssueConstant::getId)
                .collect(Collectors.joining(","));
    }

    public boolean isLicenseActive() {
        return licenseManager.isActive();
    }

    public String getProjectHash() {
        return analyticsService.getProjectHash(project.getKey());
    }

    public String getProjectType() {
        return analyticsService.getProjectType(project);
    }

    private Optional<String> getRequestParamProjectKey() {
        return Optional.ofNullable(getHttpRequest().getParameter("projectKey"));
    }

    /**
     * Returns null for an unknown key, and doExecute turns that into the error result.
     */
    private Project getProject(String paramProjectKey) {
        return getProjectManager()
                .getProjectObjByKey(paramProjectKey);
    }
}
