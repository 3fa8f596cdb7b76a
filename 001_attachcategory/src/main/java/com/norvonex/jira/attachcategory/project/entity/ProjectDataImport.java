/*
 * Groups the data for importing into one project: its key and name, its category configuration and
 * its auto-distribution rules. All of it is passed in once at construction and then read back
 * through getters, with no setters.
 */
package com.norvonex.jira.attachcategory.project.entity;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class ProjectDataImport {

    private String projectKey;
    private String projectName;
    private ProjectConfig projectConfig;
    private List<AutoDistributionRule> autoDistributionRules;

    /**
     * The pair's key becomes the project key and its value the project name, so callers must build
     * the pair in that order.
     */
    public ProjectDataImport(Pair<String, String> projectKeyAndName, ProjectConfig projectConfig, List<AutoDistributionRule> autoDistributionRules) {
        this.projectKey = projectKeyAndName.getKey();
        this.projectName = projectKeyAndName.getValue();
        this.projectConfig = projectConfig;
        this.autoDistributionRules = autoDistributionRules;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getProjectName() {
        return projectName;
    }

    public ProjectConfig getProjectConfig() {
        return projectConfig;
    }

    public List<AutoDistributionRule> getAutoDistributionRules() {
        return autoDistributionRules;
    }
}
