/*
 * Turns scheme and attachment data into the view objects the REST layer returns: issue category
 * lists with attachment and document ids and per-user flags, plain attachment views, and form
 * category lists. Per-user state comes from UserSettingsService, keyed by user and project. A
 * stored collapse map marks collapsed categories, and a stored category order reorders the form
 * categories. Permission and licence flags come from SmartPermissionManager and LicenseManager.
 * Comment markers come from SmartCommentService and are filtered down to attachments that the
 * built categories contain. A null target user yields no collapsed categories, the scheme's own
 * category order and a false FD flag.
 */
package com.norvonex.jira.attachcategory.rest.view;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.ao.service.UserSettingsService;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.comment.SmartCommentService;
import com.norvonex.jira.attachcategory.entity.Settings;
import com.norvonex.jira.attachcategory.entity.SmartAttachmentData;
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.entity.SmartCategoryDocument;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.project.ProjectUtil;
import com.norvonex.jira.attachcategory.rest.view.form.FormAutoDistributionRuleView;
import com.norvonex.jira.attachcategory.rest.view.form.FormCategoriesView;
import com.norvonex.jira.attachcategory.rest.view.form.FormCategoryView;
import com.norvonex.jira.attachcategory.rest.view.issue.IssueAttachmentsView;
import com.norvonex.jira.attachcategory.rest.view.issue.IssueCategoriesView;
import com.norvonex.jira.attachcategory.rest.view.issue.IssueCategoryDocumentView;
import com.norvonex.jira.attachcategory.rest.view.issue.IssueCategoryView;
import com.norvonex.jira.attachcategory.scheme.FormsFieldType;
import com.norvonex.jira.attachcategory.scheme.dto.entity.AutoDistributionRuleType;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.ProjectScheme;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Restrictions;
import com.norvonex.jira.attachcategory.util.AttachmentUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestViewEntityFactory {

    private final ProjectRoleManager projectRoleManager;
    private final SmartPermissionManager smartPermissionManager;
    private final SmartCommentService smartCommentService;
    private final IssueAttachmentService issueAttachmentService;
    private final UserSettingsService userSettingsService;
    private final LicenseManager licenseManager;

    @Autowired
    public RestViewEntityFactory(ProjectRoleManager projectRoleManager,
                                 IssueAttachmentService issueAttachmentService,
                                 SmartPermissionManager smartPermissionManager,
                                 SmartCommentService smartCommentService,
                                 UserSettingsService userSettingsService,
                                 LicenseManager licenseManager) {
        this.projectRoleManager = projectRoleManager;
        this.issueAttachmentService = issueAttachmentService;
        this.smartPermissionManager = smartPermissionManager;
        this.smartCommentService = smartCommentService;
        this.licenseManager = licenseManager;
        this.userSettingsService = userSettingsService;
    }

    /**
     * Builds the full issue view for the scheme's target user. For each category in that user's
     * attachment data, it records whether stored settings mark the category collapsed. It also
     * collects the ids of the category's attachments and document attachments, so that comment
     * markers are limited to attachments listed in this view.
     */
    public IssueCategoriesView makeIssueCategories(ProjectScheme projectScheme, Issue issue) {
        ApplicationUser user = projectScheme.getTargetUser();
        SmartAttachmentData attachmentData = issueAttachmentService.getSmartAttachmentData(issue, user);

        Map<Integer, Boolean> collapseStateByCategoryId = getCollapseStateByCategoryId(issue, user);
        List<IssueCategoryView> issueCategoryList = new LinkedList<>();

        List<Long> permittedAttachmentIds = new LinkedList<>();
        List<Integer> collapsedCategoryIds = new LinkedList<>();

        for (SmartCategory category : attachmentData.getSmartCategories()) {
            int categoryId = category.getCategoryId();
            // Only a stored true counts. A category missing from the map, or stored as false,
            // stays expanded.
            if (collapseStateByCategoryId.containsKey(categoryId) && collapseStateByCategoryId.get(categoryId)) {
                collapsedCategoryIds.add(categoryId);
            }

            // The category is looked up again by id and added only when that lookup returns a
            // value. Its attachment and document ids are gathered in the same step, so the
            // permitted ids match the categories actually added.
            attachmentData.getSmartCategory(categoryId)
                    .map(this::makeIssueCategory)
                    .map(issueCategory -> {
                        permittedAttachmentIds.addAll(issueCategory.getAttachmentIds());
                        permittedAttachmentIds.addAll(getDocumentAttachmentIds(issueCategory.getDocuments()));
                        return issueCategory;
                    })
                    .ifPresent(issueCategoryList::add);
        }

        List<Long> attachmentIdsWithComments = smartCommentService.getAttachmentIdsWithSmartComment(issue.getId());
        // Keeps only ids also found in the permitted list and changes the service's list in place.
        // For example, comments on attachments 10, 11 and 12, with only 10 and 12 permitted, leave
        // 10 and 12.
        attachmentIdsWithComments.retainAll(permittedAttachmentIds);

        IssueCategoriesView issueCategories = new IssueCategoriesView();
        issueCategories.setIssueId(issue.getId());
        issueCategories.setCategories(issueCategoryList);
        issueCategories.setAppEnabled(licenseManager.isActive());
        issueCategories.setAttachmentsWithComments(attachmentIdsWithComments);
        issueCategories.setCollapsedCategories(collapsedCategoryIds);
        issueCategories.setPreviewSize(projectScheme.getImageThumbnailSize());
        issueCategories.setCanAddComments(smartPermissionManager.canAddComments(issue, user));
        issueCategories.setShowFD(isNeedToShowFD(user));
        issueCategories.setHasCreatePermission(smartPermissionManager.canEditAttachments(issue, user));

        // Check that the user is an admin of the issue's project
        Project project = issue.getProjectObject();
        issueCategories.setProjectAdmin(smartPermissionManager.isProjectAdmin(project, user));
        return issueCategories;
    }

    /**
     * A lighter view holding only the category list. It is built from the same attachment data as
     * makeIssueCategories but without collapse state, comment markers or permission flags.
     */
    public IssueAttachmentsView makeIssueAttachments(@Nonnull ProjectScheme projectScheme, @Nonnull Issue issue) {
        SmartAttachmentData attachmentData = issueAttachmentService.getSmartAttachmentData(issue, projectScheme.getTargetUser());
        List<IssueCategoryView> issueCategoryList = attachmentData.getSmartCategories().stream()
                .map(this::makeIssueCategory)
                .collect(Collectors.toList());

        return new IssueAttachmentsView(issueCategoryList);
    }

    /**
     * Reorders categories by the order stored in the user's settings for this project. Stored ids
     * come first in stored order, stored ids matching no category are skipped, and categories the
     * order leaves out follow in their input order. For categories 1, 2, 3 and a stored order of
     * 3, 9, 1, the result is 3, 1, 2. With no user or no stored settings, the input list is
     * returned unchanged.
     */
    List<Category> setCategoryPositionsForUser(List<Category> categories, long projectId, @Nullable ApplicationUser currentUser) {
        Function<Settings, List<Category>> reorder = settings -> {
            // LinkedHashMap keeps the input order, which becomes the order of the categories the
            // stored order leaves out. A repeated category id keeps only its last category.
            Map<Integer, Category> categoryByIdMap = new LinkedHashMap<>();
            categories.forEach(category -> {
                categoryByIdMap.put(category.getId(), category);
            });

            List<Category> result = new ArrayList<>();
            settings.getCategoriesOrder().forEach(categoryId -> {
                // The entry is removed rather than read, so an id repeated in the stored order
                // adds its category once. Whatever remains in the map is exactly the set of
                // categories the order did not name.
                Category category = categoryByIdMap.remove(categoryId);
                if (category != null) {
                    result.add(category);
                }
            });

            if (!categoryByIdMap.isEmpty()) {
                result.addAll(categoryByIdMap.values());
            }

            return result;
        };

        return Optional.ofNullable(currentUser)
                .flatMap(user -> userSettingsService.getSettings(user.getKey(), projectId))
                .map(reorder)
                .orElse(categories);
    }

    /**
     * Takes the scheme's categories in the target user's stored order.
     */
    private List<Category> getCategories(ProjectScheme projectScheme) {
        List<Category> categories = projectScheme.getCategories();
        ApplicationUser currentUser = projectScheme.getTargetUser();
        return setCategoryPositionsForUser(categories, projectScheme.getProject().getId(), currentUser);
    }

    /**
     * Builds the form view. Each category gets its id, name, position, default flag and
     * auto-distribution rule, and the two portal flags depend on whether the project is a service
     * desk project. The position field comes from the category's own index, while the list order
     * follows the user's order.
     */
    public FormCategoriesView makeFormCategories(ProjectScheme projectScheme) {
        List<Category> permittedCategories = getCategories(projectScheme);

        boolean serviceDeskProject = ProjectUtil.isServiceDeskProject(projectScheme.getProject());
        List<FormCategoryView> formProjectCategories = permittedCategories.stream()
                .map(category -> {
                    // A rule with no type becomes type id 0, and a null value becomes an empty
                    // string. A category with no rule gets a null rule view.
                    FormAutoDistributionRuleView autoDistributionRuleView = category.getAutoDistribution()
                            .map(rule -> {
                                int ruleTypeId = Optional.ofNullable(rule.getType()).map(AutoDistributionRuleType::getId).orElse(0);
                                String ruleValue = Optional.ofNullable(rule.getValue()).orElse("");
                                return new FormAutoDistributionRuleView(ruleTypeId, ruleValue);
                            })
                            .orElse(null);

                    FormCategoryView.Builder builder = FormCategoryView.builder()
                            .id(category.getId())
                            .name(category.getName())
                            .position(category.getPositionIndex())
                            .defaultCategory(category.isDefaultCategory())
                            .autoDistributionRule(autoDistributionRuleView);

                    // hasPermission is true only for restricted categories in service desk
                    // projects, and only those can get allowOnPortal false. Every other category
                    // is marked unrestricted and allowed on the portal.
                    if (serviceDeskProject && category.isRestricted()) {
                        boolean allow = isAllowedOnPortal(category);
                        builder.hasPermission(true).allowOnPortal(allow);
                    } else {
                        builder.hasPermission(false).allowOnPortal(true);
                    }

                    return builder.build();
                })
                .collect(Collectors.toList());

        // equals is called on the scheme's field type, so that type must not be null.
        boolean isFormDropZone = projectScheme.getFormsFieldType().equals(FormsFieldType.DROP_ZONES);
        // An empty category list gives the shared EMPTY view rather than one carrying the
        // drop-zone flag.
        return formProjectCategories.isEmpty() ? FormCategoriesView.EMPTY : new FormCategoriesView(formProjectCategories, isFormDropZone);
    }

    /**
     * Flattens the attachment ids of all documents into one list in document order. An empty
     * document list gives an empty result.
     */
    private List<Long> getDocumentAttachmentIds(List<IssueCategoryDocumentView> documents) {
        List<Long> documentsAttachmentIds = new LinkedList<>();
        for (IssueCategoryDocumentView document : documents) {
            documentsAttachmentIds.addAll(document.getAttachmentIds());
        }
        return documentsAttachmentIds;
    }

    /**
     * A restricted category with no project roles is kept off the portal. One with roles is
     * allowed only when hasServiceDeskCustomerRole agrees. The unrestricted branch returns true,
     * but makeFormCategories passes only restricted categories here.
     */
    private boolean isAllowedOnPortal(Category category) {
        boolean allow = true;
        if (category.isRestricted()) {
            Restrictions restrictions = category.getRestrictions();
            if (restrictions.getProjectRoles().isEmpty())
                allow = false;
            else {
                allow = hasServiceDeskCustomerRole(restrictions.getProjectRoles());
            }
        }
        return allow;
    }

    /**
     * Converts one category into its view, copying the category id and name as they are and adding
     * its attachment ids and document views.
     */
    private IssueCategoryView makeIssueCategory(SmartCategory smartCategory) {
        Collection<Long> categoryAttachmentIds = AttachmentUtil.getIdsFromAttachments(smartCategory.getAttachments());

        List<IssueCategoryDocumentView> categoryDocuments = makeIssueDocuments(smartCategory.getDocuments());

        return new IssueCategoryView(
                smartCategory.getCategoryId(),
                smartCategory.getCategoryName(),
                categoryAttachmentIds,
                categoryDocuments);
    }

    /**
     * Makes one document view per document, in input order, each with the document id, view name
     * and attachment ids.
     */
    private List<IssueCategoryDocumentView> makeIssueDocuments(List<SmartCategoryDocument> smartCategoryDocuments) {
        List<IssueCategoryDocumentView> issueCategoryDocuments = new LinkedList<>();

        for (SmartCategoryDocument document : smartCategoryDocuments) {
            Collection<Long> documentAttachmentIds = AttachmentUtil.getIdsFromAttachments(document.getAttachments());

            IssueCategoryDocumentView documentView = new IssueCategoryDocumentView(
                    document.getDocumentId(),
                    document.getViewName(),
                    documentAttachmentIds
            );

            issueCategoryDocuments.add(documentView);
        }

        return issueCategoryDocuments;
    }

    /**
     * Looks up the role by its name and compares its id with the ids of the allowed roles. If no
     * role of that name exists, the result is true, so a restricted category with any roles then
     * stays allowed on the portal.
     */
    private boolean hasServiceDeskCustomerRole(List<ProjectRole> allowedRoles) {
        Optional<ProjectRole> projectRole = Optional.ofNullable(projectRoleManager.getProjectRole("Service Desk Customers"));
        return projectRole.map(ProjectRole::getId)
                .map(id -> allowedRoles.stream().map(ProjectRole::getId).anyMatch(roleId -> roleId.equals(id)))
                .orElse(true);
    }

    /**
     * Reads the stored collapse map for the issue's project. No user, no settings or a null map
     * each give an empty map, which leaves every category expanded.
     */
    private Map<Integer, Boolean> getCollapseStateByCategoryId(final Issue issue, @Nullable final ApplicationUser currentUser) {
        return Optional.ofNullable(currentUser)
                .flatMap(user -> userSettingsService.getSettings(user.getKey(), issue.getProjectId())
                        .map(Settings::getCollapsedCats))
                .orElse(Collections.emptyMap());
    }

    /**
     * Returns false for an anonymous user without asking the settings service.
     */
    private Boolean isNeedToShowFD(@Nullable final ApplicationUser user) {
        return user != null && userSettingsService.shouldShowFD(user.getKey());
    }
}
