/*
 * Works across projects: copies one project's categories and auto-distribution rules to another,
 * lists other projects' configs as import candidates, finds projects with the app active, and
 * strips a deleted issue type from configs. Configs are requested only for the project ids
 * SmartProjectManager returns.
 */
package com.norvonex.jira.attachcategory.project;

import com.norvonex.jira.attachcategory.project.entity.AutoDistributionRule;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.project.entity.ProjectDataImport;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class ProjectConfigService {
    private ProjectConfigManager projectConfigManager;
    private SmartProjectManager smartProjectManager;

    public ProjectConfigService(ProjectConfigManager projectConfigManager, SmartProjectManager smartProjectManager) {
        this.projectConfigManager = projectConfigManager;
        this.smartProjectManager = smartProjectManager;
    }

    public void importProjectConfig(long sourceProjectId, long targetProjectId) {
        ProjectConfig sourceProjectConfig = projectConfigManager.getProjectConfig(sourceProjectId);
        // Both projects must already have a config; a missing one throws
        // ProjectConfigNotFoundException before anything changes.
        ProjectConfig targetProjectConfig = projectConfigManager.getProjectConfig(targetProjectId);

        // Trims the source config's category issue type lists in place to the target's types; a
        // list trimmed to empty then matches every issue type in ProjectCategoryService.
        removeNotCompatibleIssueTypes(targetProjectId, sourceProjectConfig);
        targetProjectConfig.setCategories(sourceProjectConfig.getCategories());

        projectConfigManager.importConfig(sourceProjectId, targetProjectId, targetProjectConfig);
        // Runs after the config import; each source rule replaces the target's rule for the same
        // category id.
        copyAutoDistributionRulesToAnotherProject(sourceProjectId, targetProjectId);
    }

    public List<ProjectDataImport> getAllProjectConfigurationsForImport(long currentProjectId) {
        Map<Long, Pair<String, String>> projectKeyAndNameById = smartProjectManager.getProjectKeyAndNameById();
        // The current project is taken out so it is neither fetched nor offered as its own import
        // source.
        projectKeyAndNameById.remove(currentProjectId);
        Map<Long, ProjectConfig> projectConfigByProjectId = projectConfigManager.getProjectConfigsByProjectIds(projectKeyAndNameById.keySet());

        // Keeps only configs of known projects with more than one category, so a config with one
        // or no category is not offered; each kept entry is bundled with its project key and name
        // and its rules.
        return projectConfigByProjectId.entrySet().stream()
                .filter(configByProjectId -> projectKeyAndNameById.containsKey(configByProjectId.getKey()) && configByProjectId.getValue().getCategories().size() > 1)
                .map(configByProjectId -> {
                    Long projectId = configByProjectId.getKey();
                    Pair<String, String> projectKeyAndName = projectKeyAndNameById.get(projectId);

                    List<AutoDistributionRule> autoDistributionRules = projectConfigManager.getAutoDistributionRulesForProject(projectId);

                    return new ProjectDataImport(projectKeyAndName, configByProjectId.getValue(), autoDistributionRules);
                }).collect(Collectors.toList());
    }

    public List<Long> getProjectIdsWithActiveApp() {
        Map<Long, Pair<String, String>> projectKeyAndNameById = smartProjectManager.getProjectKeyAndNameById();
        Map<Long, ProjectConfig> projectConfigByProjectId = projectConfigManager.getProjectConfigsByProjectIds(projectKeyAndNameById.keySet());
        List<Long> activeProjectIds = new LinkedList<>();

        for (Map.Entry<Long, ProjectConfig> entry : projectConfigByProjectId.entrySet()) {
            Long projectId = entry.getKey();
            ProjectConfig projectConfig = entry.getValue();

            // A project counts as active when its config is in the returned map, is not disabled
            // and the project is known.
            if (!projectConfig.isDisabled() && projectKeyAndNameById.containsKey(projectId)) {
                activeProjectIds.add(projectId);
            }
        }

        return activeProjectIds;
    }

    public void removeIssueTypeFromConfigurations(Long issueTypeId) {
        Map<Long, Pair<String, String>> projectKeyAndNameById = smartProjectManager.getProjectKeyAndNameById();
        Map<Long, ProjectConfig> projectConfigByProjectId = projectConfigManager.getProjectConfigsByProjectIds(projectKeyAndNameById.keySet());

        for (Map.Entry<Long, ProjectConfig> entry : projectConfigByProjectId.entrySet()) {
            ProjectConfig projectConfig = entry.getValue();
            boolean isNeedToRestoreConfig = false;

            for (Category category : projectConfig.getCategories()) {
                List<Long> categoryIssueTypeIds = category.getIssueTypes();

                // The flag is set from contains before the removal, so only configs that held the
                // issue type are saved again.
                if (!isNeedToRestoreConfig && categoryIssueTypeIds.contains(issueTypeId)) {
                    isNeedToRestoreConfig = true;
                }
                // issueTypeId is a Long, so List.remove(Object) removes the first equal value
                // rather than an index.
                categoryIssueTypeIds.remove(issueTypeId);
            }

            if (isNeedToRestoreConfig) {
                projectConfigManager.saveProjectConfig(entry.getKey(), projectConfig);
            }
        }
    }

    private void copyAutoDistributionRulesToAnotherProject(long sourceProjectId, long targetProjectId) {
        projectConfigManager.getAutoDistributionRulesForProject(sourceProjectId)
                .forEach(rule -> projectConfigManager.setAutoDistributionRuleTypeId(targetProjectId,
                        rule.getCategoryId(), rule.getRuleType().getId(), rule.getRuleValue()));
    }

    private void removeNotCompatibleIssueTypes(long projectId, ProjectConfig projectConfig) {
        List<Long> targetProjectIssueTypeIds = smartProjectManager.getProjectIssueTypeIds(projectId);

        for (Category category : projectConfig.getCategories()) {
            // retainAll keeps only ids also in the target project's issue type list; for source
            // [10, 11, 12] and target types [10, 12] the list becomes [10, 12].
            category.getIssueTypes().retainAll(targetProjectIssueTypeIds);
        }
    }

}
