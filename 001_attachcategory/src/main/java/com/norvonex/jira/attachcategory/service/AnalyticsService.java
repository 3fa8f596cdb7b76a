/*
 * Gathers usage figures for the app: how many projects have it enabled, how those projects split
 * by type, and SHA-256 hashes that identify the server and a project without exposing the raw
 * server id or key. It also reads and writes a stored GA flag through the global settings service.
 * An unset flag means the notification should show, and it counts as active.
 */
package com.norvonex.jira.attachcategory.service;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.norvonex.jira.attachcategory.globalsetting.GlobalSettingsService;
import com.norvonex.jira.attachcategory.project.ProjectConfigService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.ofbiz.core.entity.GenericValue;

public class AnalyticsService {
    private ProjectConfigService projectConfigService;
    private ProjectManager projectManager;
    private JiraLicenseManager jiraLicenseManager;
    private GlobalSettingsService settingsService;

    public AnalyticsService(ProjectConfigService projectConfigService, ProjectManager projectManager, JiraLicenseManager jiraLicenseManager, GlobalSettingsService settingsService) {
        this.projectConfigService = projectConfigService;
        this.projectManager = projectManager;
        this.jiraLicenseManager = jiraLicenseManager;
        this.settingsService = settingsService;
    }

    /**
     * @return ratio of projects with enabled Smart Categories app to all projects,
     * and the counts of enabled projects per project type
     */
    public Map<String, Object> getProjectsRatio() {
        // Enabled projects come from the project config service, and their count over the total
        // project count gives e.g. "3/10" when 3 of 10 projects have the app active.
        List<Long> projectIds = projectConfigService.getProjectIdsWithActiveApp();
        Map<String, Object> data = new HashMap<>();
        data.put("prjRatio", projectIds.size() + "/" + projectManager.getProjectCount());
        data.put("prjTypesRatio", getEnabledProjectTypesStatistics(projectIds));
        return data;
    }

    /**
     * @return counts of the given projects as "business/software/service desk"
     */
    private String getEnabledProjectTypesStatistics(List<Long> projectIds) {
        int business = 0, software = 0, serviceDesk = 0;
        for (Long projectId : projectIds) {
            Project project = projectManager.getProjectObj(projectId);
            GenericValue values = project.getGenericValue();
            // The project type is read from the raw entity value. A missing key or a null value
            // becomes an empty string, which matches no case below, so such projects are counted
            // in none of the three totals.
            Object projectTypeObj = values.containsKey("projecttype") ?
                    values.get("projecttype") : "";
            String projectType = projectTypeObj != null ? projectTypeObj.toString() : "";
            switch (projectType) {
                case "business":
                    business++;
                    break;
                case "software":
                    software++;
                    break;
                case "service_desk":
                    serviceDesk++;
                    break;
            }
        }
        // E.g. two business projects and one software project give "2/1/0".
        return business + "/" + software + "/" + serviceDesk;
    }

    public String getServerHash() {
        return DigestUtils.sha256Hex(jiraLicenseManager.getServerId());
    }

    public String getProjectHash(String projectKey) {
        // The project key is appended to the server id before hashing, so the same key yields
        // different hashes on different servers.
        return DigestUtils.sha256Hex(jiraLicenseManager.getServerId() + projectKey);
    }

    public Boolean isShowNotification() {
        // True only while no GA state has been stored yet.
        return !settingsService.getStateGA().isPresent();
    }

    public Boolean isActiveGA() {
        // An unset state counts as active.
        return settingsService.getStateGA().orElse(Boolean.TRUE);
    }

    public void setActiveGA(Boolean activeGA) {
        settingsService.setStateGA(activeGA);
    }
}
