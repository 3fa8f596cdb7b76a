/*
 * Serves scheme and category lookups and scheme changes by combining two DAOs, one for schemes
 * with their categories and one for scheme-to-project assignments. Entities are turned into DTOs
 * through SchemeDTOService. Each Scheme DTO is built with the project ids assigned to it, which
 * costs one assignment query per scheme, except in getSchemes, which loads all assignments at
 * once. Category lookups search the categories of the issue's project scheme, and the user-aware
 * overloads drop any category CategoryFilterService rejects. Public mutating methods take the
 * author key from the logged-in user, while package-private ones take it from the caller or from
 * the entity.
 */
package com.norvonex.jira.attachcategory.scheme;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.scheme.dao.SchemeCategoryDAO;
import com.norvonex.jira.attachcategory.scheme.dao.SchemeProjectsDAO;
import com.norvonex.jira.attachcategory.scheme.dao.entity.CategoryEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;
import com.norvonex.jira.attachcategory.scheme.dto.SchemeDTOService;
import com.norvonex.jira.attachcategory.scheme.dto.entity.BaseScheme;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.scheme.dto.entity.ProjectScheme;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.ActiveObjectsException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SchemeCategoryManager {

    private final SchemeDTOService schemeDTOService;

    private final SchemeCategoryDAO schemeCategoryDAO;

    private final SchemeProjectsDAO schemeProjectsDAO;

    private final CategoryFilterService categoryFilterService;

    private final JiraAuthenticationContext authenticationContext;

    @Autowired
    public SchemeCategoryManager(SchemeDTOService schemeDTOService,
                                 SchemeCategoryDAO schemeCategoryDAO,
                                 SchemeProjectsDAO schemeProjectsDAO,
                                 CategoryFilterService categoryFilterService,
                                 @ComponentImport JiraAuthenticationContext jiraAuthenticationContext) {
        this.schemeDTOService = schemeDTOService;
        this.schemeCategoryDAO = schemeCategoryDAO;
        this.schemeProjectsDAO = schemeProjectsDAO;
        this.categoryFilterService = categoryFilterService;
        this.authenticationContext = jiraAuthenticationContext;
    }

    /**
     * This overload looks up by scheme id, while the long overload below looks up by project id.
     * An int argument selects this one, so a project id must be passed as a long.
     */
    public Optional<Scheme> getScheme(final int schemeId) {
        return schemeCategoryDAO.getSchemeById(schemeId).map(this::toScheme);
    }

    public Optional<Scheme> getScheme(final long projectId) {
        return schemeCategoryDAO.getSchemeByProjectId(projectId).map(this::toScheme);
    }

    /**
     * Fetches every scheme together with its assigned project ids.
     */
    public List<Scheme> getSchemes() {
        // All assignments are loaded in one query and grouped by scheme id. A scheme with no
        // projects gets an empty list through getOrDefault.
        final Map<Integer, Collection<Long>> projectIdsBySchemeId = schemeProjectsDAO.getProjectIdsBySchemeId();
        return schemeCategoryDAO.getSchemes().stream()
                .map(entity -> {
                    Collection<Long> schemeProjectIds = projectIdsBySchemeId.getOrDefault(entity.getId(), Collections.emptyList());
                    return schemeDTOService.toScheme(entity, schemeProjectIds);
                })
                .collect(Collectors.toList());
    }

    public Optional<ProjectScheme> getProjectScheme(@Nonnull final Issue issue,
                                                    @Nonnull final ApplicationUser currentUser) {
        return schemeCategoryDAO.getSchemeByProjectId(issue.getProjectId())
                .map(entity -> schemeDTOService.toProjectScheme(issue, entity, currentUser));
    }

    public Optional<ProjectScheme> getProjectScheme(final Project project,
                                                    final long issueTypeId,
                                                    @Nullable final ApplicationUser currentUser) {
        return schemeCategoryDAO.getSchemeByProjectId(project.getId())
                .map(entity -> schemeDTOService.toProjectScheme(project, issueTypeId, entity, currentUser));
    }

    /**
     * Returns an empty list when the issue's project has no scheme, so callers need not check for
     * absence.
     */
    public List<Category> getSchemeCategories(@Nonnull final Issue issue,
                                              @Nonnull final ApplicationUser user) {
        return getProjectScheme(issue, user).map(BaseScheme::getCategories)
                .orElse(Collections.emptyList());
    }

    public List<Category> getSchemeCategories(@Nonnull final Project project,
                                              final long issueTypeId,
                                              @Nonnull final ApplicationUser user) {
        return getProjectScheme(project, issueTypeId, user).map(BaseScheme::getCategories)
                .orElse(Collections.emptyList());
    }

    /**
     * Requires a logged-in user. For an anonymous request getLoggedInUser returns null and
     * user.getKey() throws NullPointerException.
     */
    public boolean updateSchemeProjects(final int schemeId,
                                        final Set<Long> jiraProjectsIds) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        return schemeProjectsDAO.updateSchemeProjectIds(schemeId, jiraProjectsIds, user.getKey());
    }

    /**
     * The project is first released through makeProjectUnassigned and then assigned to the given
     * scheme. The returned flag reflects only the assignment step, and a logged-in user is
     * required as in updateSchemeProjects.
     */
    public boolean assignProjectWithScheme(final int schemeId,
                                           final long projectId) {
        final ApplicationUser user = authenticationContext.getLoggedInUser();
        schemeProjectsDAO.makeProjectUnassigned(projectId, user.getKey());
        return schemeProjectsDAO.assignProjectIdWithScheme(schemeId, projectId, user.getKey());
    }

    public boolean deleteScheme(final int schemeId) {
        return schemeCategoryDAO.removeScheme(schemeId);
    }

    public Optional<Scheme> findSchemeByName(final String name) {
        return schemeCategoryDAO.getSchemeByName(name)
                .map(this::toScheme);
    }

    /**
     * Behaves the same as getScheme(long): project id to scheme, with the scheme's project ids
     * added.
     */
    public Optional<Scheme> getSchemeByProjectId(final long projectId) {
        return schemeCategoryDAO.getSchemeByProjectId(projectId)
                .map(this::toScheme);
    }

    /**
     * Project ids currently assigned to any scheme, read straight from the assignment table.
     */
    public Collection<Long> getConsumedProjectIds() {
        return schemeProjectsDAO.getProjectIds();
    }

    /**
     * The category is found by id first and then filtered for the user and issue. A category the
     * user may not see gives the same empty result as one that does not exist.
     */
    public Optional<Category> getCategoryById(final int categoryId,
                                              @Nonnull final Issue issue,
                                              @Nullable final ApplicationUser currentUser) {
        return schemeCategoryDAO.getSchemeByProjectId(issue.getProjectId())
                .flatMap(schemeEntity -> getCategoryEntityById(schemeEntity, categoryId))
                .filter(categoryFilterService.categoryEntityFilter(issue, currentUser))
                .map(schemeDTOService::toCategory);
    }

    /**
     * Applies no user or issue-type filtering, so any category of the project's scheme with this
     * id is returned.
     */
    public Optional<Category> getCategoryById(final int categoryId,
                                              @Nonnull final Issue issue) {
        return schemeCategoryDAO.getSchemeByProjectId(issue.getProjectId())
                .flatMap(schemeEntity -> getCategoryEntityById(schemeEntity, categoryId))
                .map(schemeDTOService::toCategory);
    }

    /**
     * Name matching ignores case and takes the first match in the scheme's category order, then
     * applies the same visibility filter as the id lookup.
     */
    public Optional<Category> getCategoryByName(@Nonnull final String name,
                                                @Nonnull final Issue issue,
                                                @Nullable final ApplicationUser currentUser) {
        return schemeCategoryDAO.getSchemeByProjectId(issue.getProjectId())
                .flatMap(schemeEntity -> getCategoryEntityByName(schemeEntity, name))
                .filter(categoryFilterService.categoryEntityFilter(issue, currentUser))
                .map(schemeDTOService::toCategory);
    }

    /**
     * getProjectId returns a boxed Long, so ofNullable turns a missing project id into an empty
     * result. If several categories carry the default flag, the first in getCategories order wins,
     * with no user filtering.
     */
    public Optional<Category> getDefaultCategory(@Nonnull final Issue issue) {
        return Optional.ofNullable(issue.getProjectId())
                .flatMap(schemeCategoryDAO::getSchemeByProjectId)
                .map(SchemeEntity::getCategories)
                .flatMap(categoryEntities -> categoryEntities.stream()
                        .filter(CategoryEntity::isDefaultCategory)
                        .findFirst())
                .map(schemeDTOService::toCategory);
    }

    /**
     * Pass-through that uses the author key the caller gives, rather than the logged-in user.
     */
    SchemeEntity createScheme(final SchemeEntity schemeForCreation,
                              final String authorUserKey) {
        return schemeCategoryDAO.createScheme(schemeForCreation, authorUserKey);
    }

    boolean updateScheme(final SchemeEntity schemeForUpdate,
                         final String authorUserKey) throws ActiveObjectsException {
        return schemeCategoryDAO.updateScheme(schemeForUpdate, authorUserKey);
    }

    boolean updateSchemeProjectIds(final int schemeId,
                                   final Collection<Long> jiraProjectIds,
                                   final String lastModifiedUserKey) {
        return schemeProjectsDAO.updateSchemeProjectIds(schemeId, jiraProjectIds, lastModifiedUserKey);
    }

    Collection<Long> getSchemeProjectIds(final int schemeId) {
        return schemeProjectsDAO.getSchemeProjectIds(schemeId);
    }

    Optional<SchemeEntity> getSchemeEntityById(final int schemeId) {
        return schemeCategoryDAO.getSchemeById(schemeId);
    }

    boolean assignProjectIdWithScheme(final int schemeId,
                                      final long projectId,
                                      final String userKey) {
        return schemeProjectsDAO.assignProjectIdWithScheme(schemeId, projectId, userKey);
    }

    void makeProjectUnassigned(final long projectId,
                               final String userKey) {
        schemeProjectsDAO.makeProjectUnassigned(projectId, userKey);
    }

    /**
     * Creates the scheme. When projectId is non-null, it then sets the scheme's projects to a
     * one-element set holding it. The project ids are re-read afterwards so the returned DTO shows
     * what was stored. The author key comes from the entity itself.
     */
    Scheme createScheme(final SchemeEntity schemeForCreation,
                        @Nullable final Long projectId) {
        String authorUserKey = schemeForCreation.getLastModifiedUserKey();
        SchemeEntity createdScheme = schemeCategoryDAO.createScheme(schemeForCreation, authorUserKey);
        Optional.ofNullable(projectId).ifPresent(id ->
                schemeProjectsDAO.updateSchemeProjectIds(createdScheme.getId(), Collections.singleton(id), authorUserKey));
        Collection<Long> schemeProjectIds = schemeProjectsDAO.getSchemeProjectIds(createdScheme.getId());
        return schemeDTOService.toScheme(createdScheme, schemeProjectIds);
    }

    /**
     * Only a successful update triggers a re-read by id, so the returned Scheme reflects the
     * stored state. A false result from the DAO gives an empty Optional.
     */
    Optional<Scheme> updateScheme(@Nonnull final SchemeEntity schemeForUpdate) {
        String authorUserKey = schemeForUpdate.getLastModifiedUserKey();
        boolean isSchemeUpdated = schemeCategoryDAO.updateScheme(schemeForUpdate, authorUserKey);
        return isSchemeUpdated ? getScheme(schemeForUpdate.getId().intValue()) : Optional.empty();
    }

    private Optional<CategoryEntity> getCategoryEntityById(final SchemeEntity schemeEntity,
                                                           final int categoryId) {
        // Linear scan of the scheme's categories, returning the first whose id equals the boxed
        // categoryId.
        return schemeEntity.getCategories().stream()
                .filter(categoryEntity -> categoryEntity.getId().equals(categoryId))
                .findFirst();
    }

    private Optional<CategoryEntity> getCategoryEntityByName(final SchemeEntity schemeEntity,
                                                             final String categoryName) {
        // Linear scan with case-insensitive name comparison, so "Docs" and "docs" resolve to the
        // same, first-listed category.
        return schemeEntity.getCategories().stream()
                .filter(categoryEntity -> categoryEntity.getName().equalsIgnoreCase(categoryName))
                .findFirst();
    }

    private Scheme toScheme(final SchemeEntity schemeEntity) {
        // Issues one assignment query per scheme converted, which is why getSchemes builds its
        // DTOs from a single bulk map instead.
        return schemeDTOService.toScheme(schemeEntity, schemeProjectsDAO.getSchemeProjectIds(schemeEntity.getId()));
    }

}
