/*
 * Holds a project's category views together with three settings copied from its ProjectConfig:
 * disabled, image size and form drop zones. All values are set once in the constructor and only
 * read through getters. The category list is kept as the same reference the caller passed in, not
 * a copy.
 */
package com.norvonex.jira.attachcategory.rest.view.project;

import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.rest.view.ViewEntity;

import java.util.List;

public class ProjectCategoriesView implements ViewEntity {
    private boolean disabled;
    private int imageSize;
    private boolean formDropZones;
    private List<ProjectCategoryView> categories;

    /**
     * projectConfig must be non-null. Its values are read once here, so later changes to that
     * config do not show up in this view.
     */
    public ProjectCategoriesView(List<ProjectCategoryView> categories, ProjectConfig projectConfig) {
        this.categories = categories;
        this.disabled = projectConfig.isDisabled();
        this.imageSize = projectConfig.getImageSize();
        this.formDropZones = projectConfig.isFormDropZones();
    }

    public boolean isDisabled() {
        return disabled;
    }

    public int getImageSize() {
        return imageSize;
    }

    public boolean isFormDropZones() {
        return formDropZones;
    }

    public List<ProjectCategoryView> getCategories() {
        return categories;
    }
}
