/*
 * Backs a project settings page for attachment categories. Both the form display and the submit
 * path let the request through only for project administrators, global administrators or system
 * administrators. Every other getter is read by the view. Each getter resolves the project again
 * from the "projectKey" request parameter, and the stored config is fetched by the project's id.
 */
package com.norvonex.jira.attachcategory.actions;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.project.ProjectConfigManager;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.service.AnalyticsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProjectAttachmentCategoryAction extends JiraWebActionSupport {

    private static final String PERMISSION_ERROR = "permission-error";

    private LicenseManager licenseManager;
    private AnalyticsService analyticsService;
    private ProjectConfigManager projectConfigManager;
    private JiraWebResourceManager webResourceManager;

    public ProjectAttachmentCategoryAction(LicenseManager licenseManager,
                                           AnalyticsService analyticsService,
                                           ProjectConfigManager projectConfigManager,
                                           JiraWebResourceManager webResourceManager) {
        this.licenseManager = licenseManager;
        this.analyticsService = analyticsService;
        this.projectConfigManager = projectConfigManager;
        this.webResourceManager = webResourceManager;
    }

    /**
     * The form is shown only when the user has project permission 23 on the requested project,
     * global permission 0, or system administrator rights; anyone else gets the permission-error
     * result.
     */
    @Override
    public String doDefault() throws Exception {
        // 23: project administration, 0: global administration
        if (!hasProjectPermission(23, getProject())
                && !hasPermission(0) && !isSystemAdministrator()) {
            return PERMISSION_ERROR;
        }
        return SUCCESS;
    }

    @Override
    protected String doExecute() throws Exception {
        Project project = getProject();
        // The same check is repeated on submit, because doDefault does not guard this path.
        if (!hasProjectPermission(23, project)
                && !hasPermission(0) && !isSystemAdministrator()) {
            return PERMISSION_ERROR;
        }
        // The project goes into the request under the key named after Jira's project-config
        // request cache. Code reading that cache then sees this project, so this must happen
        // before super.doExecute renders the page.
        String attr = "com.atlassian.jira.projectconfig.util.ServletRequestProjectConfigRequestCache:project";
        getHttpRequest().setAttribute(attr, project);
        return super.doExecute();
    }

    public Project getProject() {
        // Nothing is cached, so every call does a fresh lookup by key.
        return getProjectManager().getProjectObjByKey(getProjectKey());
    }

    public String getProjectKey() {
        return getHttpRequest().getParameter("projectKey");
    }

    public JiraWebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    public boolean isLicenseActive() {
        return licenseManager.isActive();
    }

    public Collection<IssueType> getIssueTypes() {
        // The issue types are copied into a new list so the sort does not act on the collection
        // the project returns.
        List<IssueType> issueTypes = new ArrayList<>(getProject().getIssueTypes());
        Collections.sort(issueTypes, new Comparator<IssueType>() {
            @Override
            public int compare(IssueType o1, IssueType o2) {
                // Issue types are ordered case-insensitively by translated name, so "bug" sorts
                // before "Task".
                return o1.getNameTranslation().compareToIgnoreCase(o2.getNameTranslation());
            }
        });
        return issueTypes;
    }

    public ProjectConfig getProjectConfig() {
        return projectConfigManager.getOrCreateEmptyProjectConfig(getProject().getId());
    }

    /**
     * The page is enabled when the stored config's disabled flag is false.
     */
    public boolean isEnabled() {
        return !getProjectConfig().isDisabled();
    }

    public String getServerHash() {
        return analyticsService.getServerHash();
    }

    public String getProjectHash() {
        return analyticsService.getProjectHash(getProjectKey());
    }

    /**
     * Onboarding means no config row exists yet for this project's id.
     */
    public boolean isOnBoarding() {
        return !projectConfigManager.isProjectConfigExists(getProject().getId());
    }
}
