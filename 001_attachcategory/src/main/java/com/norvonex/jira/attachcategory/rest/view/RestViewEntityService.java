/*
 * Builds project-level category views from a project config and its auto-distribution rules,
 * either for one project or for each entry of an import. Rules are matched to categories by
 * category id, so each category view gets at most one rule. Category views keep the config's
 * category order.
 */
package com.norvonex.jira.attachcategory.rest.view;

import com.atlassian.jira.project.Project;
import com.norvonex.jira.attachcategory.ao.service.UserSettingsService;
import com.norvonex.jira.attachcategory.comment.SmartCommentService;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.project.entity.AutoDistributionRule;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.project.entity.ProjectDataImport;
import com.norvonex.jira.attachcategory.rest.view.issue.IssueCategoryDocumentView;
import com.norvonex.jira.attachcategory.rest.view.project.ProjectCategoriesView;
import com.norvonex.jira.attachcategory.rest.view.project.ProjectCategoryView;
import com.norvonex.jira.attachcategory.rest.view.project.ProjectImportCategoriesView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RestViewEntityService {

    private SmartPermissionManager smartPermissionManager;
    private SmartCommentService smartCommentService;
    private UserSettingsService userSettingsService;
    private LicenseManager licenseManager;

    public RestViewEntityService(SmartPermissionManager smartPermissionManager,
                                 SmartCommentService smartCommentService,
                                 UserSettingsService userSettingsService,
                                 LicenseManager licenseManager) {
        this.smartPermissionManager = smartPermissionManager;
        this.smartCommentService = smartCommentService;
        this.userSettingsService = userSettingsService;
        this.licenseManager = licenseManager;
    }

    /**
     * Indexes the rules by category id. When two rules share a category id, the first in the list
     * wins, and a category with no rule gets null. For example, rules for categories 4, 4 and 6
     * keep the first rule for 4 and the rule for 6, while category 5 gets null.
     */
    public ProjectCategoriesView makeProjectCategories(ProjectConfig projectConfig, List<AutoDistributionRule> autoDistributionRules) {
        Map<Integer, AutoDistributionRule> ruleByCategoryId = autoDistributionRules.stream()
                .collect(Collectors.toMap(AutoDistributionRule::getCategoryId, Function.identity(), (first, second) -> first));

        List<ProjectCategoryView> categoryViews = projectConfig.getCategories().stream()
                .map(category -> new ProjectCategoryView(category, ruleByCategoryId.get(category.getId())))
                .collect(Collectors.toList());

        return new ProjectCategoriesView(categoryViews, projectConfig);
    }

    /**
     * Builds one import view per entry, in input order. Each view pairs the import data with a
     * category view made from that entry's own config and rules. An empty input gives an empty
     * list.
     */
    public List<ViewEntity> makeProjectImportCategoriesViews(List<ProjectDataImport> projectDataImports) {
        List<ViewEntity> viewEntities = new LinkedList<>();
        for (ProjectDataImport projectDataImport : projectDataImports) {
            ProjectCategoriesView projectCategoriesView = makeProjectCategories(
                    projectDataImport.getProjectConfig(), projectDataImport.getAutoDistributionRules());
            viewEntities.add(new ProjectImportCategoriesView(projectDataImport, projectCategoriesView));
        }
        return viewEntities;
    }

    /**
     * The single-project form of the same pairing, taking the project in place of an import entry.
     */
    public ProjectImportCategoriesView makeProjectImportCategoriesView(Project project,
                                                                       ProjectConfig projectConfig,
                                                                       List<AutoDistributionRule> autoDistributionRules) {
        return new ProjectImportCategoriesView(project, makeProjectCategories(projectConfig, autoDistributionRules));
    }

    /**
     * Flattens the attachment ids of the given documents into one list in document order.
     */
    private List<Long> getDocumentAttachmentIds(List<IssueCategoryDocumentView> documents) {
        List<Long> documentsAttachmentIds = new LinkedList<>();
        for (IssueCategoryDocumentView document : documents) {
            documentsAttachmentIds.addAll(document.getAttachmentIds());
        }
        return documentsAttachmentIds;
    }
}
