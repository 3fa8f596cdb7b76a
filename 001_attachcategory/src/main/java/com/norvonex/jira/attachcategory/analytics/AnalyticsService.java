/*
 * Gathers the values that analytics reports: project type labels, SHA-256 hashes of the server id,
 * whether Jira runs clustered, and the stored on/off tracking state. The tracking state lives in
 * GlobalSettingsService as an optional Boolean, and two readings of it are used. If nothing is
 * stored, tracking counts as active but the alert counts as not yet shown. Project lookups go
 * through ProjectManager, and projects that cannot be found are dropped.
 */
package com.norvonex.jira.attachcategory.analytics;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.globalsetting.GlobalSettingsService;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnalyticsService {

    /**
     * These labels are what getDeploymentType reports.
     */
    private static final String DEPLOYMENT_SERVER = "Server";
    private static final String DEPLOYMENT_DC = "Data Center";

    private ProjectManager projectManager;
    private ClusterManager clusterManager;
    private JiraLicenseManager jiraLicenseManager;
    private GlobalSettingsService settingsService;
    private SchemeCategoryManager schemeCategoryManager;

    @Autowired
    public AnalyticsService(SchemeCategoryManager
                                    schemeCategoryManager,
                            @ComponentImport ProjectManager projectManager,
                            @ComponentImport ClusterManager clusterManager,
                            @ComponentImport JiraLicenseManager jiraLicenseManager,
                            GlobalSettingsService settingsService) {
        this.schemeCategoryManager = schemeCategoryManager;
        this.projectManager = projectManager;
        this.clusterManager = clusterManager;
        this.jiraLicenseManager = jiraLicenseManager;
        this.settingsService = settingsService;
    }

    /**
     * Maps the raw "projecttype" field to a display label; for example "service_desk" becomes
     * "Service Desk", and any other value becomes "Unknown".
     */
    public String getProjectType(Project project) {
        GenericValue values = project.getGenericValue();
        // A missing key and a stored null both reduce to "", which falls through to "Unknown".
        Object projectTypeObj = values.containsKey("projecttype") ? values.get("projecttype") : "";
        String projectType = projectTypeObj != null ? projectTypeObj.toString() : "";
        switch (projectType) {
            case ("business"):
                return "Business";
            case ("software"):
                return "Software";
            case ("service_desk"):
                return "Service Desk";
            default:
                return "Unknown";
        }
    }

    /**
     * Hex SHA-256 of the server id, 64 characters, so the raw id is not sent.
     */
    public String getServerHash() {
        return DigestUtils.sha256Hex(jiraLicenseManager.getServerId());
    }

    /**
     * The server id and project key are joined before hashing, so the same key gives a different
     * hash on each server.
     */
    public String getProjectHash(String projectKey) {
        return DigestUtils.sha256Hex(jiraLicenseManager.getServerId() + projectKey);
    }

    /**
     * True once any value, true or false, has been stored.
     */
    public boolean wasAnalyticsAlertShown() {
        return settingsService.getStateGA().isPresent();
    }

    /**
     * With no stored value, tracking defaults to active.
     */
    public boolean isActiveGA() {
        return settingsService.getStateGA().orElse(Boolean.TRUE);
    }

    public void setAnalyticsState(boolean isActive) {
        settingsService.setStateGA(isActive);
    }

    public String getDeploymentType() {
        return clusterManager.isClustered() ? DEPLOYMENT_DC : DEPLOYMENT_SERVER;
    }

    /**
     * Ids with no matching project are skipped, and duplicate ids give a single entry keyed by the
     * project's own id.
     */
    public Map<Long, String> getProjectTypes(Collection<Long> jiraProjectIds) {
        Map<Long, String> projectTypeById = new HashMap<>();
        jiraProjectIds.stream()
                .map(jiraProjectId -> projectManager.getProjectObj(jiraProjectId)).filter(Objects::nonNull)
                .forEach(project -> projectTypeById.put(project.getId(), getProjectType(project)));
        return projectTypeById;
    }
}
