/*
 * Reads and edits the attachment categories held in a project's stored config, going through
 * ProjectConfigDAO for every load and save. Each method loads the config afresh and throws
 * ProjectConfigNotFoundException when the project has none; edits change the loaded Category
 * objects in place and then write the whole config back. Lookups can filter categories by issue
 * type, by ids or by names.
 */
package com.norvonex.jira.attachcategory.project;

import com.atlassian.jira.issue.Issue;
import com.norvonex.jira.attachcategory.project.dao.ProjectConfigDAO;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.util.CategoryUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ProjectCategoryService {
    private ProjectConfigDAO projectConfigDAO;

    public ProjectCategoryService(ProjectConfigDAO projectConfigDAO) {
        this.projectConfigDAO = projectConfigDAO;
    }

    public List<Category> getProjectCategories(long projectId) {
        return getProjectConfig(projectId).getCategories();
    }

    public List<Category> getIssueCategories(Issue issue) {
        // Long.valueOf turns the issue's type id into a long for the filtering overload below.
        return getIssueCategories(issue.getProjectId(), Long.valueOf(issue.getIssueTypeId()));
    }

    public List<Category> getIssueCategories(long projectId, long issueTypeId) {
        ProjectConfig projectConfig = getProjectConfig(projectId);
        return findCategoriesAccordingToIssueType(projectConfig, issueTypeId);
    }

    public List<Category> getCategoriesByIdsOrAllIfDefCatIdPresent(Issue issue, List<Integer> categoryIds) {
        // When the id list contains the default category id, the selection widens to every
        // category visible for the issue's type instead of just the listed ids.
        if (CategoryUtil.isContainDefaultCategoryId(categoryIds)) {
            return getIssueCategories(issue);
        } else {
            ProjectConfig projectConfig = getProjectConfig(issue.getProjectId());
            return projectConfig.getCategoryByIds(categoryIds);
        }
    }

    public List<Category> getCategoriesByNames(long projectId, List<String> categoryNames) {
        return getProjectConfig(projectId).getCategoriesByNames(categoryNames);
    }

    public Optional<Category> getCategoryByName(long projectId, String categoryName) {
        return getProjectConfig(projectId).getCategoryByName(categoryName);
    }

    public int addCategory(long projectId, String categoryName, List<String> groupNames, List<Long> roleIds,
                           List<Long> issueTypeIds, List<String> userKeys) {
        return projectConfigDAO.addCategory(projectId, categoryName, groupNames, roleIds, issueTypeIds, userKeys);
    }

    public void updateCategory(long projectId, int categoryId, String categoryName, List<String> groupNames,
                               List<Long> roleIds, List<Long> issueTypeIds, List<String> userKeys) {
        ProjectConfig projectConfig = getProjectConfig(projectId);

        Optional<Category> categoryOptional = projectConfig.getCategoryById(categoryId);
        // An unknown category id is ignored silently and nothing is saved.
        if (!categoryOptional.isPresent()) {
            return;
        }
        Category category = categoryOptional.get();
        category.setName(categoryName);
        category.setGroups(groupNames);
        category.setRoles(roleIds);
        category.setIssueTypes(issueTypeIds);
        category.setUsers(userKeys);

        // The category was changed inside projectConfig, so saving the whole config persists the
        // edit.
        projectConfigDAO.saveProjectConfig(projectId, projectConfig);
    }

    public void removeCategoryById(long projectId, int categoryId) {
        ProjectConfig projectConfig = getProjectConfig(projectId);
        Optional<Category> categoryOptional = projectConfig.getCategoryById(categoryId);
        if (!categoryOptional.isPresent()) {
            return;
        }
        // Removal goes by the Category object found above, out of the list the config holds,
        // before the config is saved.
        projectConfig.getCategories().remove(categoryOptional.get());
        projectConfigDAO.saveProjectConfig(projectId, projectConfig);
    }

    private List<Category> findCategoriesAccordingToIssueType(ProjectConfig projectConfig, long issueTypeId) {
        List<Category> categories = new LinkedList<>();

        for (Category category : projectConfig.getCategories()) {
            List<Long> categoryIssueTypes = category.getIssueTypes();
            // An empty issue type list means the category applies to every issue type; e.g. for
            // issue type 10 a category listing [10, 11] or [] is kept and one listing [11] is
            // skipped.
            if (!categoryIssueTypes.isEmpty() && !categoryIssueTypes.contains(issueTypeId)) {
                continue;
            }
            categories.add(category);
        }

        return categories;
    }

    private ProjectConfig getProjectConfig(long projectId) {
        Optional<ProjectConfig> projectConfigOptional = projectConfigDAO.getProjectConfigOptional(projectId);
        if (!projectConfigOptional.isPresent()) {
            // A missing config is an error here, unlike
            // ProjectConfigManager.getOrCreateEmptyProjectConfig, which falls back to a new one.
            throw new ProjectConfigNotFoundException(projectId);
        }
        return projectConfigOptional.get();
    }
}
