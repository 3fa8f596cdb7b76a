/*
 * Keeps each project's category configuration as a JSON string in one ProjectCategory row,
 * together with a counter for the next category id. Reads find the row by project id and
 * deserialize the JSON into a ProjectConfig, and writes serialize a ProjectConfig back into the
 * row and save it. createProjectConfig creates the row on demand with a fresh config and the
 * counter at 1. addCategory and importConfig throw ProjectConfigNotFoundException when a row is
 * missing, while saveProjectConfig then returns without doing anything.
 */
package com.norvonex.jira.attachcategory.project.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.jira.attachcategory.project.ProjectConfigNotFoundException;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectCategory;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.util.AOUtil;
import com.norvonex.jira.attachcategory.util.CategoryUtil;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.java.ao.Query;

public class DefaultProjectConfigDAO implements ProjectConfigDAO {

    private ActiveObjects ao;
    private JsonSerializer jsonSerializer;

    public DefaultProjectConfigDAO(ActiveObjects ao, JsonSerializer jsonSerializer) {
        this.ao = ao;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public ProjectConfig createProjectConfig(long projectId) {
        Optional<ProjectCategory> projectCategoryOptional = getProjectCategoryOptional(projectId);
        // An existing row is reused, so calling this again returns the stored config instead of
        // adding another row.
        ProjectCategory projectCategory = projectCategoryOptional.orElseGet(
            () -> createNewProjectCategory(projectId)
        );

        return getProjectConfig(projectCategory);
    }

    @Override
    public Optional<ProjectConfig> getProjectConfigOptional(long projectId) {
        return getProjectCategoryOptional(projectId).map(this::getProjectConfig);
    }

    @Override
    public Map<Long, ProjectConfig> getProjectConfigsByProjectIds(Collection<Long> projectIds) {
        if (projectIds.isEmpty()) {
            // The returned empty map is immutable, unlike the HashMap returned in the other case.
            return Collections.emptyMap();
        }

        HashMap<Long, ProjectConfig> configByProjectId = new HashMap<>();

        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(projectIds);
        Object[] whereParams = AOUtil.makeArray(projectIds);

        Query query = Query.select("ID, PROJECT_ID, CATEGORIES")
            .where("PROJECT_ID IN (" + placeholderList + ")", whereParams);
        
        // Projects without a row are absent from the map, rows with a null project id are skipped,
        // and if two rows share a project id the later one streamed wins.
        ao.stream(ProjectCategory.class, query, projectCategory -> {
            if (projectCategory.getProjectId() != null) {
                configByProjectId.put(projectCategory.getProjectId(), getProjectConfig(projectCategory));
            }
        });

        return configByProjectId;
    }

    @Override
    public void saveProjectConfig(long projectId, ProjectConfig projectConfig) {
        Optional<ProjectCategory> projectCategoryOptional = getProjectCategoryOptional(projectId);
        // With no stored row nothing is written and no exception is raised.
        if (!projectCategoryOptional.isPresent()) {
            return;
        }

        ProjectCategory projectCategory = projectCategoryOptional.get();
        setProjectConfigIntoProjectCategory(projectCategory, projectConfig);
        projectCategory.save();
    }

    @Override
    public int addCategory(long projectId, String categoryName, List<String> groupNames, List<Long> roleIds, List<Long> issueTypeIds, List<String> userKeys) {
        Optional<ProjectCategory> projectCategoryOptional = getProjectCategoryOptional(projectId);
        if (!projectCategoryOptional.isPresent()) {
            throw new ProjectConfigNotFoundException(projectId);
        }

        ProjectCategory projectCategory = projectCategoryOptional.get();
        ProjectConfig projectConfig = getProjectConfig(projectCategory);
        List<Category> projectCategories = projectConfig.getCategories();
        // If a category with this name already exists its id is returned and nothing is saved, so
        // the group, role, issue type and user arguments are ignored.
        Optional<Category> targetCategoryOptional = CategoryUtil.findCategoryByName(projectCategories, categoryName);

        // Check is target category exist
        if (targetCategoryOptional.isPresent()) {
            return targetCategoryOptional.get().getId();
        }

        // Create new target category
        int categoryId = projectCategory.getNextCatId();
        // The last argument is the list size before the add, for example 3 when three categories
        // exist.
        Category category = new Category(categoryId, categoryName, groupNames, roleIds, issueTypeIds, userKeys,
                projectCategories.size());
        projectCategories.add(category);
        // Sorting uses Category's natural ordering and happens before serialization, so the JSON
        // holds the sorted list.
        Collections.sort(projectCategories);
        categoryId++;

        // Save updated category
        projectCategory.setNextCatId(categoryId);
        // The whole config is serialized, and it holds the same list the new category was added
        // to, so the addition is stored.
        projectCategory.setCategories(jsonSerializer.serialize(projectConfig));
        projectCategory.save();

        return category.getId();
    }

    @Override
    public void importConfig(long sourceProjectId, long targetProjectId, ProjectConfig projectConfig) {
        // Both rows must already exist, otherwise ProjectConfigNotFoundException is thrown before
        // anything changes.
        ProjectCategory sourceProjectCategory = getProjectCategory(sourceProjectId);
        ProjectCategory targetProjectCategory = getProjectCategory(targetProjectId);

        // The target takes the source's counter, so categories added later in the target get ids
        // after the source's; the given config is written, not the source's stored JSON.
        int nextCategoryId = sourceProjectCategory.getNextCatId();
        targetProjectCategory.setNextCatId(nextCategoryId);
        targetProjectCategory.setCategories(jsonSerializer.serialize(projectConfig));
        targetProjectCategory.save();
    }

    private ProjectCategory getProjectCategory(long projectId) {
        Optional<ProjectCategory> projectCategoryOptional = getProjectCategoryOptional(projectId);
        if (!projectCategoryOptional.isPresent()) {
            throw new ProjectConfigNotFoundException(projectId);
        }

        return projectCategoryOptional.get();
    }

    private Optional<ProjectCategory> getProjectCategoryOptional(long projectId) {
        ProjectCategory[] projectCategories = ao.find(ProjectCategory.class, Query.select().where("PROJECT_ID = ?", projectId));
        // When several rows match, the first element of the array is used.
        return projectCategories.length > 0 ? Optional.of(projectCategories[0]) : Optional.empty();
    }

    private ProjectConfig getProjectConfig(ProjectCategory projectCategory) {
        return jsonSerializer.deserialize(projectCategory.getCategories(), ProjectConfig.class);
    }

    private ProjectCategory createNewProjectCategory(long projectId) {
        ProjectCategory projectCategory = ao.create(ProjectCategory.class);
        projectCategory.setProjectId(projectId);
        // Starting the counter at 1 gives the first added category the id 1.
        projectCategory.setNextCatId(1);
        setProjectConfigIntoProjectCategory(projectCategory, CategoryUtil.makeNewProjectConfig());
        projectCategory.save();
        return projectCategory;
    }

    private void setProjectConfigIntoProjectCategory(ProjectCategory projectCategory, ProjectConfig projectConfig) {
        String jsonProjectConfig = jsonSerializer.serialize(projectConfig);
        projectCategory.setCategories(jsonProjectConfig);
    }

}
