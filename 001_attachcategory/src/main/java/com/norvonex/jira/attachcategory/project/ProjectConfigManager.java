/*
 * Loads, changes and saves per-project settings and category ordering through ProjectConfigDAO,
 * and keeps auto-distribution rules per category through ProjectConfigAutoDistributionRuleDAO.
 * Settings changes follow one pattern: load the config, set a value, save the whole config back.
 * Rules are stored apart from the config and are replaced by deleting a category's old rule before
 * creating the new one. ProjectConfigService calls each of the package-private methods.
 */
package com.norvonex.jira.attachcategory.project;

import com.norvonex.jira.attachcategory.project.dao.AOProjectConfigAutoDistributionRule;
import com.norvonex.jira.attachcategory.project.dao.ProjectConfigAutoDistributionRuleDAO;
import com.norvonex.jira.attachcategory.project.dao.ProjectConfigDAO;
import com.norvonex.jira.attachcategory.project.entity.AutoDistributionRule;
import com.norvonex.jira.attachcategory.project.entity.AutoDistributionRuleType;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.util.CategoryUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ProjectConfigManager {

    private ProjectConfigDAO projectConfigDAO;
    private ProjectConfigAutoDistributionRuleDAO autoDistributionRuleDAO;

    public ProjectConfigManager(ProjectConfigDAO projectConfigDAO, ProjectConfigAutoDistributionRuleDAO autoDistributionRuleDAO) {
        this.projectConfigDAO = projectConfigDAO;
        this.autoDistributionRuleDAO = autoDistributionRuleDAO;
    }

    public boolean isProjectConfigExists(long projectId) {
        return projectConfigDAO.getProjectConfigOptional(projectId).isPresent();
    }

    public ProjectConfig getOrCreateEmptyProjectConfig(long projectId) {
        // The new config from CategoryUtil is returned without being saved; nothing is persisted
        // until a later save.
        return projectConfigDAO.getProjectConfigOptional(projectId).orElseGet(CategoryUtil::makeNewProjectConfig);
    }

    public Optional<ProjectConfig> getProjectConfigOptional(long projectId) {
        return projectConfigDAO.getProjectConfigOptional(projectId);
    }

    public ProjectConfig getProjectConfig(long projectId) {
        Optional<ProjectConfig> projectConfigOptional = projectConfigDAO.getProjectConfigOptional(projectId);
        if (!projectConfigOptional.isPresent()) {
            throw new ProjectConfigNotFoundException(projectId);
        }
        return projectConfigOptional.get();
    }

    Map<Long, ProjectConfig> getProjectConfigsByProjectIds(Collection<Long> projectIds) {
        return projectConfigDAO.getProjectConfigsByProjectIds(projectIds);
    }

    public Optional<AutoDistributionRule> getDistributionRule(long projectId, int categoryId) {
        List<AOProjectConfigAutoDistributionRule> autoDistributionRules = autoDistributionRuleDAO
                .getAOProjectAutoDistributionRulesForCategories(projectId, Collections.singletonList(categoryId));

        // Only the first rule the DAO returns for the category is used; an empty result gives an
        // empty Optional.
        return autoDistributionRules.isEmpty() ? Optional.empty() :
                Optional.of(new AutoDistributionRule(autoDistributionRules.get(0)));
    }

    public List<AutoDistributionRule> getAutoDistributionRulesForProject(long projectId) {
        return autoDistributionRuleDAO.getAOProjectAutoDistributionRules(projectId).stream()
                .map(rule -> new AutoDistributionRule(rule.getCategoryId(), rule.getRuleTypeId(), rule.getRuleValue()))
                .collect(Collectors.toList());
    }

    /**
     * Collectors.toMap throws IllegalStateException if two rules share a category id, so this
     * needs at most one rule per category, which the delete-before-create setters below keep.
     */
    public Map<Integer, AutoDistributionRule> getDistributionRulesByCategoryIdForProject(long projectId, List<Integer> categoryIds) {
        return autoDistributionRuleDAO
                .getAOProjectAutoDistributionRulesForCategories(projectId, categoryIds).stream()
                .map(rule -> new AutoDistributionRule(rule.getCategoryId(), rule.getRuleTypeId(), rule.getRuleValue()))
                .collect(Collectors.toMap(AutoDistributionRule::getCategoryId, rule -> rule));
    }

    public void setAppDisabled(long projectId, boolean disabled) {
        Optional<ProjectConfig> projectConfigOptional = projectConfigDAO.getProjectConfigOptional(projectId);

        // Unlike the other setters this one creates a config through the DAO when the project has
        // none, so disabling works on a project never configured before.
        ProjectConfig projectConfig = projectConfigOptional.orElseGet(() -> projectConfigDAO.createProjectConfig(projectId));

        projectConfig.setDisabled(disabled);

        projectConfigDAO.saveProjectConfig(projectId, projectConfig);
    }

    public void setImageSize(long projectId, int imageSize) {
        // Throws ProjectConfigNotFoundException when no config exists; setFormsFieldType below
        // does the same check inline.
        ProjectConfig projectConfig = getProjectConfig(projectId);
        projectConfig.setImageSize(imageSize);

        projectConfigDAO.saveProjectConfig(projectId, projectConfig);
    }

    public void setFormsFieldType(long projectId, boolean isDropZones) {
        Optional<ProjectConfig> projectConfigOptional = projectConfigDAO.getProjectConfigOptional(projectId);
        if (!projectConfigOptional.isPresent()) {
            throw new ProjectConfigNotFoundException(projectId);
        }
        ProjectConfig projectConfig = projectConfigOptional.get();
        projectConfig.setFormDropZones(isDropZones);

        projectConfigDAO.saveProjectConfig(projectId, projectConfig);
    }

    public void setCommonCategoryPositions(long projectId, List<Integer> categoryIds) {
        ProjectConfig projectConfig = getProjectConfig(projectId);
        // Positions follow each id's index in categoryIds, and an id with no matching category
        // still uses up its index: for [5, 9, 2] with no category 9, category 5 gets 0 and
        // category 2 gets 2. Categories left out of the list keep their old position.
        int currentPosition = 0;

        for (Integer categoryId : categoryIds) {
            Optional<Category> categoryOptional = projectConfig.getCategoryById(categoryId);
            if (categoryOptional.isPresent()) {
                Category category = categoryOptional.get();
                category.setPosition(currentPosition);
            }
            currentPosition++;
        }
        // Reorders the stored list by Category's natural ordering so it is saved in the new order.
        Collections.sort(projectConfig.getCategories());

        saveProjectConfig(projectId, projectConfig);
    }

    public void setUserCategoryPositions(long projectId, List<Integer> categoryIds, String userKey) {
        ProjectConfig projectConfig = getProjectConfig(projectId);
        int currentPosition = 0;

        for (Integer categoryId : categoryIds) {
            Optional<Category> categoryOptional = projectConfig.getCategoryById(categoryId);
            if (categoryOptional.isPresent()) {
                Category category = categoryOptional.get();
                // Per-user positions go into the category's map keyed by user key, leaving the
                // shared position untouched; indices follow the same rule as
                // setCommonCategoryPositions.
                category.getUserPosition().put(userKey, currentPosition);
            }
            currentPosition++;
        }
        Collections.sort(projectConfig.getCategories());

        saveProjectConfig(projectId, projectConfig);
    }

    public void setAutoDistributionRuleForProject(long projectId, int categoryId, String ruleType, String ruleValue) {
        // The old rule is always deleted first, so a blank or null ruleValue just clears the
        // category's rule.
        autoDistributionRuleDAO.deleteRule(projectId, categoryId);

        if (StringUtils.isNotBlank(ruleValue)) {
            // ruleType is upper-cased and matched to an AutoDistributionRuleType constant name; a
            // name with no match makes valueOf throw IllegalArgumentException after the old rule
            // is already gone.
            autoDistributionRuleDAO.createRule(projectId, categoryId, AutoDistributionRuleType.valueOf(ruleType.toUpperCase()).getId(), ruleValue);
        }
    }

    /**
     * Same replace-or-clear steps as above but with a numeric rule type id, so rules can be copied
     * without going through the type name.
     */
    void setAutoDistributionRuleTypeId(long projectId, int categoryId, int ruleTypeId, String ruleValue) {
        autoDistributionRuleDAO.deleteRule(projectId, categoryId);

        if (StringUtils.isNotBlank(ruleValue)) {
            autoDistributionRuleDAO.createRule(projectId, categoryId, ruleTypeId, ruleValue);
        }
    }

    void importConfig(long sourceProjectId, long targetProjectId, ProjectConfig targetProjectConfig) {
        projectConfigDAO.importConfig(sourceProjectId, targetProjectId, targetProjectConfig);
    }

    void saveProjectConfig(long projectId, ProjectConfig projectConfig) {
        projectConfigDAO.saveProjectConfig(projectId, projectConfig);
    }

}
