/*
 * Coordinates scheme changes. Creating or updating a scheme first validates its default-category
 * rules, then persists it through SchemeCategoryManager. SmartAttachmentManager then removes
 * attachment ids tied to projects newly bound to a scheme or to categories dropped from it. Create
 * and copy return a Scheme DTO built from the stored entity and its re-read project ids, update
 * returns the reloaded scheme, and project-list changes report added, current and removed project
 * ids. Author keys come from the entity being saved, an explicit argument, or the logged-in user,
 * and Active Objects failures on create become SchemeException.
 */
package com.norvonex.jira.attachcategory.scheme;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentManager;
import com.norvonex.jira.attachcategory.scheme.controller.CategoryException;
import com.norvonex.jira.attachcategory.scheme.controller.SchemeCategoryValidator;
import com.norvonex.jira.attachcategory.scheme.controller.SchemeException;
import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;
import com.norvonex.jira.attachcategory.scheme.dto.SchemeDTOService;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;
import com.norvonex.jira.attachcategory.scheme.dto.entity.UpdateSchemeProjectsResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.ActiveObjectsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SchemeCategoryService {

    private Logger log = LoggerFactory.getLogger(SchemeCategoryService.class);

    private final SchemeDTOService schemeDTOService;
    private final SchemeCategoryManager schemeCategoryManager;
    private final SmartAttachmentManager smartAttachmentManager;
    private final JiraAuthenticationContext authenticationContext;

    @Autowired
    public SchemeCategoryService(SchemeDTOService schemeDTOService,
                                 SchemeCategoryManager schemeCategoryManager,
                                 SmartAttachmentManager smartAttachmentManager,
                                 @ComponentImport JiraAuthenticationContext authenticationContext) {
        this.schemeDTOService = schemeDTOService;
        this.schemeCategoryManager = schemeCategoryManager;
        this.smartAttachmentManager = smartAttachmentManager;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Returns the created scheme as a DTO; a null projectId, as copyScheme passes, leaves it
     * unbound, otherwise that project becomes the scheme's only project.
     */
    public Scheme createScheme(SchemeEntity schemeForCreation, @Nullable Long projectId) throws SchemeException,
            CategoryException {
        // Runs before the try block and before any write, so a rule violation throws without
        // persisting anything and is not wrapped as SchemeException.
        SchemeCategoryValidator.validate(schemeForCreation);

        String authorUserKey = schemeForCreation.getLastModifiedUserKey();
        try {
            SchemeEntity createdScheme = schemeCategoryManager.createScheme(schemeForCreation, authorUserKey);
            Optional.ofNullable(projectId)
                    .ifPresent(id -> {
                        List<Long> projectIdList = Collections.singletonList(id);
                        updateSchemeProjectIds(createdScheme.getId(), projectIdList, authorUserKey);
                        smartAttachmentManager.removeAttachmentIdsByProjectIds(projectIdList);
                    });
            // Project ids are read back after the optional binding so the returned DTO includes
            // it.
            Collection<Long> schemeProjectIds = schemeCategoryManager.getSchemeProjectIds(createdScheme.getId());
            return schemeDTOService.toScheme(createdScheme, schemeProjectIds);
        } catch (ActiveObjectsException e) {
            String message = String.format("Cannot create a scheme with name = %s", schemeForCreation.getName());
            log.warn(message, e);
            throw new SchemeException(message, e);
        }
    }

    /**
     * Empty when no scheme has the given id or the manager reports nothing updated; getId() must
     * be non-null because it is unboxed.
     */
    public Optional<Scheme> updateScheme(@Nonnull SchemeEntity schemeForUpdate) throws SchemeException, CategoryException {
        SchemeCategoryValidator.validate(schemeForUpdate);

        return schemeCategoryManager.getScheme(schemeForUpdate.getId().intValue()).flatMap(schemeOrigin -> {
            String authorUserKey = schemeForUpdate.getLastModifiedUserKey();
            boolean isSchemeUpdated = schemeCategoryManager.updateScheme(schemeForUpdate, authorUserKey);
            if (isSchemeUpdated) {
                // schemeOrigin is the pre-update state, needed to find the categories that the
                // update dropped; attachment cleanup happens only after a successful write.
                cleanUpDeletedCategories(schemeForUpdate, schemeOrigin);
                // Reloaded so the result reflects what was stored rather than the input entity.
                return schemeCategoryManager.getScheme(schemeOrigin.getId().intValue());
            } else {
                return Optional.empty();
            }
        });
    }

    /**
     * Needs a logged-in user; the project is first unassigned from its current scheme, then
     * assigned to schemeId, and its attachment ids are removed only when the assignment succeeds.
     */
    public boolean assignProjectWithScheme(int schemeId, long projectId) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        schemeCategoryManager.makeProjectUnassigned(projectId, user.getKey());
        boolean assigned = schemeCategoryManager.assignProjectIdWithScheme(schemeId, projectId, user.getKey());
        if (assigned) {
            smartAttachmentManager.removeAttachmentIdsByProjectIds(Collections.singletonList(projectId));
        }
        return assigned;
    }

    public Optional<Scheme> copyScheme(int schemeId, String schemeName) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        return copyScheme(schemeId, schemeName, user.getKey());
    }

    /**
     * Copies the categories, forms field type and thumbnail size under a new name and author, but
     * not the project bindings. Empty if schemeId is unknown; createScheme's validation and
     * exceptions still apply.
     */
    public Optional<Scheme> copyScheme(int schemeId, String schemeName, String userKey) {
        return schemeCategoryManager.getSchemeEntityById(schemeId).map(original -> {
            SchemeEntity copy = SchemeEntity.builder()
                    .categories(original.getCategories())
                    .formsFieldType(original.getFormsFieldType())
                    .imageThumbnailSize(original.getImageThumbnailSize())
                    .lastModifiedUserKey(userKey)
                    .name(schemeName)
                    .build();
            return createScheme(copy, null);
        });
    }

    public UpdateSchemeProjectsResult updateSchemeProjects(int schemeId, Set<Long> jiraProjectsIds, ApplicationUser user) {
        return updateSchemeProjectIds(schemeId, jiraProjectsIds, user.getKey());
    }

    /**
     * Replaces the scheme's project list and diffs it against the list read before the change.
     * Example: previous [1, 2] and actual [2, 3] give new [3] and removed [1], and only project 3
     * has its attachment ids removed. An empty result comes back when the scheme is missing or the
     * manager reports no update.
     */
    private UpdateSchemeProjectsResult updateSchemeProjectIds(int schemeId,
                                                              Collection<Long> actualJiraProjectIds,
                                                              String lastModifiedUserKey) {
        return schemeCategoryManager.getScheme(schemeId).map(scheme -> {
            boolean updated = schemeCategoryManager.updateSchemeProjectIds(schemeId, actualJiraProjectIds, lastModifiedUserKey);
            if (updated) {
                // Comes from the scheme loaded before the update, so it still holds the old list.
                List<Long> previousJiraProjectIds = scheme.getProjectIds();

                List<Long> newJiraProjectIds = new ArrayList<>(actualJiraProjectIds);
                newJiraProjectIds.removeAll(previousJiraProjectIds);

                List<Long> removedJiraProjectIds = new ArrayList<>(previousJiraProjectIds);
                removedJiraProjectIds.removeAll(actualJiraProjectIds);

                smartAttachmentManager.removeAttachmentIdsByProjectIds(newJiraProjectIds);

                return new UpdateSchemeProjectsResult(newJiraProjectIds, actualJiraProjectIds, removedJiraProjectIds);
            }
            return new UpdateSchemeProjectsResult();
        }).orElseGet(UpdateSchemeProjectsResult::new);
    }

    /**
     * Matches categories by id: origin ids 1, 2, 3 against updated ids 1, 3 give [2]. Each origin
     * category scans the whole updated list.
     */
    private List<Integer> getDeletedCategoryIds(Scheme schemeOrigin, SchemeEntity schemeForUpdate) {
        List<Integer> categoryIds = new ArrayList<>();
        schemeOrigin.getCategories().forEach(categoryEntity -> {
            boolean exists = schemeForUpdate.getCategories().stream().anyMatch(updatedCategory ->
                    categoryEntity.getId().equals(updatedCategory.getId()));
            if (!exists) {
                categoryIds.add(categoryEntity.getId());
            }
        });
        return categoryIds;
    }

    /**
     * Removes all attachment ids, that are referenced to category
     *
     * @param schemeForUpdate - a SchemeEntity that will be updated in DB.
     */
    private void cleanUpDeletedCategories(@Nonnull SchemeEntity schemeForUpdate, Scheme schemeOrigin) {
        List<Integer> deletedCategoryIds = getDeletedCategoryIds(schemeOrigin, schemeForUpdate);
        smartAttachmentManager.removeAttachmentIdsByCategoryIds(deletedCategoryIds);
    }

    /**
     * Duplicate projects collapse into one id through the set; the update result is discarded.
     */
    public void updateSchemeProjects(int schemeId, List<Project> projects, String authorUserKey) {
        Set<Long> jiraProjectIds = projects.stream().map(Project::getId).collect(Collectors.toSet());
        updateSchemeProjectIds(schemeId, jiraProjectIds, authorUserKey);
    }
}
