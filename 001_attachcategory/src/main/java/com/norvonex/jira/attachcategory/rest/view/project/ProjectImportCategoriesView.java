/*
 * Pairs a project key and name with a ProjectCategoriesView. The key and name come either from a
 * live Jira Project or from a ProjectDataImport record. Both constructors keep the given config
 * reference unchanged. Only the source of key and name differs, so the same view can describe an
 * existing project or imported project data.
 */
package com.norvonex.jira.attachcategory.rest.view.project;

import com.atlassian.jira.project.Project;
import com.norvonex.jira.attachcategory.project.entity.ProjectDataImport;
import com.norvonex.jira.attachcategory.rest.view.ViewEntity;

public class ProjectImportCategoriesView implements ViewEntity {
    private String key;
    private String name;
    private ProjectCategoriesView config;

    public ProjectImportCategoriesView(Project project, ProjectCategoriesView projectCategoriesView) {
        this.key = project.getKey();
        this.name = project.getName();
        this.config = projectCategoriesView;
    }

    /**
     * Takes key and name from the import record's stored fields, not from a Project object.
     */
    public ProjectImportCategoriesView(ProjectDataImport projectDataImport, ProjectCategoriesView projectCategoriesView) {
        this.key = projectDataImport.getProjectKey();
        this.name = projectDataImport.getProjectName();
        this.config = projectCategoriesView;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ProjectCategoriesView getConfig() {
        return config;
    }
}
