/*
 * Upgrades stored project category configurations to model version 5 by making sure each one
 * contains a default category. The upgrade entry point records the ActiveObjects handle, migrates
 * the ProjectCategory table, then loads every ProjectCategory row. For each row it deserializes
 * the JSON categories into a ProjectConfig, appends a default category when CategoryUtil finds
 * none, serializes the config back and saves the row. The ao field is set only by upgrade, so the
 * private helpers work only after that call.
 */
package com.norvonex.jira.attachcategory.upgrade.v5;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectCategory;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.util.CategoryUtil;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddingDefaultCategoryUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(AddingDefaultCategoryUpgradeTask.class);
    /**
     * Assigned at the start of upgrade and read by every helper below.
     */
    private ActiveObjects ao;
    private JsonSerializer jsonSerializer = new JsonSerializer();

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("5");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, final ActiveObjects ao) {
        this.ao = ao;
        log.info("Active Object upgrade task(AddingDefaultCategoryUpgradeTask) for Smart Attachments has started.");

        prepareForMigration();
        getAllProjectCategoriesAndAddDefaultCategoryIfNotExist();

        log.info("Active Object upgrade task(AddingDefaultCategoryUpgradeTask) for Smart Attachments finished successfully!");
    }

    private void prepareForMigration() {
        // Brings the ProjectCategory table in line with the entity definition before any row is
        // read in this task.
        ao.migrate(ProjectCategory.class);
    }

    private void getAllProjectCategoriesAndAddDefaultCategoryIfNotExist() {
        // All rows are loaded in one call, with no paging.
        final ProjectCategory[] projectCategories = ao.find(ProjectCategory.class);
        for (final ProjectCategory projectCategory : projectCategories) {
            upgradeProjectCategory(projectCategory);
        }
    }

    private void upgradeProjectCategory(final ProjectCategory projectCategory) {
        final ProjectConfig projectConfig = getProjectConfig(projectCategory);
        addDefCategoryIfNotExist(projectConfig);
        // The row is re-serialized and saved even when nothing was added, so every row is
        // rewritten.
        setProjectConfig(projectConfig, projectCategory);
        projectCategory.save();
    }

    private ProjectConfig getProjectConfig(final ProjectCategory projectCategory) {
        return jsonSerializer.deserialize(projectCategory.getCategories(), ProjectConfig.class);
    }

    private void setProjectConfig(final ProjectConfig projectConfig, final ProjectCategory projectCategory) {
        projectCategory.setCategories(jsonSerializer.serialize(projectConfig));
    }

    private void addDefCategoryIfNotExist(final ProjectConfig projectConfig) {
        final Optional<Category> defCategoryOptional = CategoryUtil.getDefCategory(projectConfig.getCategories());
        // An existing default category is left untouched, so running the task again on the same
        // data adds no second default.
        if(!defCategoryOptional.isPresent()) {
            projectConfig.getCategories().add(CategoryUtil.createDefaultCategory());
        }
    }
}
