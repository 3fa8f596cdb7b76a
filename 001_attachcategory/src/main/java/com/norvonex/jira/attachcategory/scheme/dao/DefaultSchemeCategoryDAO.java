/*
 * Stores and loads attachment category schemes through Active Objects, mapping between database
 * rows (the scheme, its default settings, its categories and its project links) and SchemeEntity
 * and CategoryEntity values. Reads gather a scheme row and its related rows into an
 * AOSchemeContext, then turn that context into a SchemeEntity. getSchemes builds every context
 * from four bulk queries, while single lookups run separate queries for each scheme. Create,
 * update and remove do their writes through CustomTransactionManager.executeInTransaction. Scheme
 * names are also stored in lowercase for case-insensitive lookup, and category and settings rows
 * carry key strings built from the scheme id.
 */
package com.norvonex.jira.attachcategory.scheme.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.ao.CustomTransactionManager;
import com.norvonex.jira.attachcategory.scheme.AutoDistributionRuleType;
import com.norvonex.jira.attachcategory.scheme.FormsFieldType;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOCategory;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOProjectScheme;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOScheme;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOSchemeSettings;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AutoDistributionEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.CategoryEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.RestrictionsEntity;
import com.norvonex.jira.attachcategory.scheme.dao.entity.SchemeEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSchemeCategoryDAO implements SchemeCategoryDAO {

    /**
     * Active Objects handle used for every query, create and delete in this class; the entities it
     * returns are changed through setters and then save().
     */
    private final ActiveObjects ao;
    /**
     * Every write operation goes through executeInTransaction on this manager, while reads run
     * outside it.
     */
    private CustomTransactionManager transactionManager;

    @Autowired
    public DefaultSchemeCategoryDAO(@ComponentImport ActiveObjects ao, CustomTransactionManager transactionManager) {
        this.ao = ao;
        this.transactionManager = transactionManager;
    }

    /**
     * Loads every scheme with four queries (schemes ordered by lowercased name, all project links,
     * all categories, all default settings) and joins them in memory by scheme id, avoiding the
     * per-scheme queries of toSchemeEntity(AOScheme). A scheme with no categories or no project
     * links gets an empty list.
     */
    @Override
    public List<SchemeEntity> getSchemes() {
        List<AOScheme> aoSchemes = getAOSchemes();
        Map<Integer, List<Long>> projectIdsBySchemeId = getProjectIdsBySchemeId();
        Map<Integer, List<AOCategory>> categoriesBySchemeId = getCategoriesBySchemeId();
        Map<Integer, AOSchemeSettings> schemeAOSchemeSettingsBySchemeId = getDefaultAOSchemeSettingsBySchemeId();
        // The peek steps fill the context's fields, which toSchemeEntity(AOSchemeContext) then
        // reads, so they must stay ahead of that map step.
        return aoSchemes.stream().map(AOSchemeContext::new)
                .peek(context -> context.categories = categoriesBySchemeId.getOrDefault(context.getSchemeId(), Collections.emptyList()))
                .peek(context -> context.settings = schemeAOSchemeSettingsBySchemeId.get(context.getSchemeId()))
                .peek(context -> context.projectIds = projectIdsBySchemeId.getOrDefault(context.getSchemeId(), Collections.emptyList()))
                .map(this::toSchemeEntity)
                .collect(Collectors.toList());
    }

    /**
     * Goes through toSchemeEntity(AOScheme), which runs its own queries for settings, categories
     * and project ids; empty when no row has this id.
     */
    @Override
    public Optional<SchemeEntity> getSchemeById(int schemeId) {
        return getAOScheme(schemeId).map(this::toSchemeEntity);
    }

    /**
     * Matches against the stored lowercased name, so "Docs" and "DOCS" both find a scheme saved as
     * "Docs".
     */
    @Override
    public Optional<SchemeEntity> getSchemeByName(String name) {
        return getAOSchemeByName(name).map(this::toSchemeEntity);
    }

    /**
     * Takes the first project-link row for this project and loads its scheme by id; empty when the
     * project has no link or the linked scheme row is missing.
     */
    @Override
    public Optional<SchemeEntity> getSchemeByProjectId(long jiraProjectId) {
        return getAOProjectScheme(jiraProjectId)
                .map(AOProjectScheme::getSchemeId)
                .flatMap(this::getSchemeById);
    }

    /**
     * Inserts the scheme row, then its default settings row with a null project, then one row per
     * category. All of these use the same timestamp ts, so the scheme and its settings record the
     * same modification time. The returned entity carries the generated ids, and no project ids
     * are set on it.
     */
    @Override
    public SchemeEntity createScheme(SchemeEntity scheme, String userKey) throws ActiveObjectsException {
        return transactionManager.executeInTransaction(() -> {
            long ts = System.currentTimeMillis();
            String schemeName = scheme.getName();
            int aoSchemeId = createAOScheme(schemeName, userKey, ts);
            createDefaultAOSchemeSettings(aoSchemeId, scheme, userKey, ts);
            List<CategoryEntity> categories = createAOCategories(aoSchemeId, scheme.getCategories())
                    .stream()
                    .map(this::toCategoryEntity)
                    .collect(Collectors.toList());
            return SchemeEntity.builder()
                    .id(aoSchemeId)
                    .name(schemeName)
                    .lastModifiedUserKey(userKey)
                    .lastModifiedTimestamp(ts)
                    .imageThumbnailSize(scheme.getImageThumbnailSize())
                    .formsFieldType(scheme.getFormsFieldType())
                    .categories(categories)
                    .build();
        });
    }

    /**
     * Returns false when the entity has no id or no scheme row has that id. The current settings
     * and categories are read before the transaction starts; only the writes in the private
     * updateScheme run inside it, and that method always returns true.
     */
    @Override
    public boolean updateScheme(SchemeEntity updatedScheme, String authorUserKey) throws ActiveObjectsException {
        return Optional.ofNullable(updatedScheme.getId())
                .flatMap(this::getAOScheme)
                .map(AOSchemeContext::new)
                .map(this::fillDefaultSettings)
                .map(this::fillCategories)
                .map(schemeEntity -> transactionManager.executeInTransaction(() -> updateScheme(schemeEntity, updatedScheme, authorUserKey)))
                .orElse(false);
    }

    /**
     * Deletes the rows that carry this scheme id (project links, settings rows for any project,
     * categories) before the scheme row, so none is left referring to a deleted scheme. Returns
     * true only if a scheme row was actually deleted.
     */
    @Override
    public boolean removeScheme(int aoSchemeId) throws ActiveObjectsException {
        return transactionManager.executeInTransaction(() -> {
            removeAOProjectScheme(aoSchemeId);
            removeAOSchemeSettings(aoSchemeId);
            removeAOCategories(aoSchemeId);
            return removeAOScheme(aoSchemeId);
        });
    }

    /**
     * SEARCH_NAME holds the lowercased name that getAOSchemeByName and the list ordering rely on;
     * the generated id is returned.
     */
    private int createAOScheme(String schemeName, String userKey, long ts) {
        return ao.create(
                AOScheme.class,
                new DBParam("NAME", schemeName),
                new DBParam("SEARCH_NAME", schemeName.toLowerCase()),
                new DBParam("MODIF_TS", ts),
                new DBParam("MODIF_USERKEY", userKey)
        ).getID();
    }

    /**
     * Sorting on the lowercased column gives case-insensitive alphabetical order, e.g. "alpha",
     * "Beta", "gamma".
     */
    private List<AOScheme> getAOSchemes() {
        Query query = Query.select(AOScheme.ALL)
                .from(AOScheme.class)
                .order("SEARCH_NAME");
        List<AOScheme> aoSchemes = new ArrayList<>();
        ao.stream(AOScheme.class, query, aoScheme -> aoSchemes.add(aoScheme));
        return aoSchemes;
    }

    /**
     * Writes the scheme fields, then the default settings, then the categories, all to rows loaded
     * earlier into the context. It always returns true, so a failure can only show up as an
     * exception.
     */
    private boolean updateScheme(AOSchemeContext context, SchemeEntity updatedScheme, String authorUserKey) {
        updateAOSchemeFields(context.scheme, updatedScheme, authorUserKey);
        updateAOSchemeSettingsFields(context.settings, updatedScheme);
        updateAOCategories(context.getSchemeId(), updatedScheme, context.getAOCategoryById());
        return true;
    }

    /**
     * A null field in the update leaves the stored value unchanged, so a caller can change only
     * the thumbnail size or only the field type; the row is saved in every case.
     */
    private void updateAOSchemeSettingsFields(AOSchemeSettings aoSchemeSettings, SchemeEntity updatedScheme) {
        if (updatedScheme.getImageThumbnailSize() != null) {
            aoSchemeSettings.setImageThumbnailSize(updatedScheme.getImageThumbnailSize());
        }
        if (updatedScheme.getFormsFieldType() != null) {
            aoSchemeSettings.setFormsFieldTypeId(updatedScheme.getFormsFieldType().getId());
        }
        aoSchemeSettings.save();
    }

    /**
     * Unlike the settings, the name is always overwritten, and SEARCH_NAME is kept in step with
     * it. The modification time is taken at this moment rather than passed in.
     */
    private void updateAOSchemeFields(AOScheme aoScheme, SchemeEntity updatedScheme, String authorUserKey) {
        aoScheme.setName(updatedScheme.getName());
        aoScheme.setSearchName(updatedScheme.getName().toLowerCase());
        aoScheme.setLastModifiedUserKey(authorUserKey);
        aoScheme.setLastModifiedTimestamp(System.currentTimeMillis());
        aoScheme.save();
    }

    /**
     * Reconciles stored categories with the update in three passes. Example: with stored ids
     * {1,2,3} and an update holding ids 1 and 3 plus one category without an id, rows 1 and 3 are
     * updated and recorded, a new row is created for the one without an id, and row 2 is deleted
     * because it was never recorded. An id not found among this scheme's stored categories is
     * skipped and is not created.
     */
    private void updateAOCategories(int aoSchemeId, SchemeEntity updatedScheme, Map<Integer, AOCategory> aoCategoryById) {
        // Holds the ids of rows that were actually updated; the removal pass keeps only these.
        Set<Integer> updatedCategoryIds = new TreeSet<>();
        updatedScheme.getCategories().stream()
                .filter(updatedCategory -> updatedCategory.getId() != null)
                .forEach(updatedCategory -> {
                    Optional.of(updatedCategory.getId())
                            .map(aoCategoryById::get)
                            .map(aoCategory -> updateAOCategory(aoCategory, updatedCategory))
                            .map(Entity::getID)
                            .ifPresent(updatedCategoryIds::add);
                });
        // New rows are created after the update pass and are not in aoCategoryById, so the removal
        // pass cannot delete them.
        updatedScheme.getCategories().stream()
                .filter(newCategory -> newCategory.getId() == null)
                .forEach(newCategory -> createAOCategory(aoSchemeId, newCategory));
        aoCategoryById.values().stream()
                .filter(aoCategory -> !updatedCategoryIds.contains(aoCategory.getID()))
                .forEach(aoCategory -> removeAOCategory(aoCategory.getID()));
    }

    /**
     * Copies name, issue types, position, restrictions and auto distribution from the update, and
     * rebuilds the name key because it embeds the name. An absent optional value writes null,
     * which clears the earlier value. The default-category flag is left as stored.
     */
    private AOCategory updateAOCategory(AOCategory aoCategory, CategoryEntity updatedCategory) {
        String categoryName = updatedCategory.getName();
        aoCategory.setName(categoryName);
        aoCategory.setSchemeIdCategoryName(makeCategoryConstraint(aoCategory.getSchemeId(), categoryName));
        aoCategory.setIssueTypeIds(updatedCategory.getIssueTypeIdsRaw().orElse(null));
        aoCategory.setPositionIndex(updatedCategory.getPositionIndex());
        updateAOCategoryRestrictions(aoCategory, updatedCategory);
        updateAOCategoryAutoDistribution(aoCategory, updatedCategory);
        aoCategory.save();
        return aoCategory;
    }

    /**
     * A category without auto distribution is treated as an empty rule, so both rule columns
     * become null and any earlier rule is cleared.
     */
    private void updateAOCategoryAutoDistribution(AOCategory aoCategory, CategoryEntity updatedCategory) {
        AutoDistributionEntity distributionRule = updatedCategory.getAutoDistribution().orElseGet(() -> AutoDistributionEntity.builder().build());
        aoCategory.setRuleTypeId(distributionRule.getRuleType().map(AutoDistributionRuleType::getId).orElse(null));
        aoCategory.setRuleValue(distributionRule.getValue().orElse(null));
    }

    /**
     * Each restriction list is written in its raw string form, and a missing list writes null.
     */
    private void updateAOCategoryRestrictions(AOCategory aoCategory, CategoryEntity updatedCategory) {
        RestrictionsEntity restrictions = updatedCategory.getRestrictions();
        aoCategory.setRestrictionUserKeys(restrictions.getUserKeysRaw().orElse(null));
        aoCategory.setRestrictionGroupNames(restrictions.getGroupNamesRaw().orElse(null));
        aoCategory.setRestrictionProjectRoleIds(restrictions.getProjectRoleIdsRaw().orElse(null));
        aoCategory.setRestrictionFieldIds(restrictions.getFieldIdsRaw().orElse(null));
    }

    /**
     * deleteWithSQL returns the number of deleted rows; zero means no scheme had this id.
     */
    private boolean removeAOScheme(int aoSchemeId) {
        return ao.deleteWithSQL(AOScheme.class, "ID = ?", aoSchemeId) > 0;
    }

    private void removeAOCategories(int aoSchemeId) {
        ao.deleteWithSQL(AOCategory.class, "SCHEME_ID = ?", aoSchemeId);
    }

    private void removeAOCategory(int aoCategoryId) {
        ao.deleteWithSQL(AOCategory.class, "ID = ?", aoCategoryId);
    }

    private void removeAOSchemeSettings(int aoSchemeId) {
        ao.deleteWithSQL(AOSchemeSettings.class, "SCHEME_ID = ?", aoSchemeId);
    }

    private void removeAOProjectScheme(int aoSchemeId) {
        ao.deleteWithSQL(AOProjectScheme.class, "SCHEME_ID = ?", aoSchemeId);
    }

    /**
     * Default settings are the row whose project id is null, which is what fillDefaultSettings and
     * getDefaultAOSchemeSettingsBySchemeId look for.
     */
    private void createDefaultAOSchemeSettings(int schemeId, SchemeEntity scheme, String userKey, long ts) {
        createAOSchemeSettings(schemeId, null, scheme.getImageThumbnailSize(), scheme.getFormsFieldType(), userKey, ts);
    }

    /**
     * SCHEME_ID_PRJ_ID stores the scheme and project pair as one key string from
     * makeSchemeSettingsConstraint.
     */
    private void createAOSchemeSettings(int schemeId, Long projectId, int imageSize, FormsFieldType formsFieldType, String userKey, long ts) {
        ao.create(
                AOSchemeSettings.class,
                new DBParam("SCHEME_ID", schemeId),
                new DBParam("PROJECT_ID", projectId),
                new DBParam("FIELD_TYPE_ID", formsFieldType.getId()),
                new DBParam("THMB_SIZE", imageSize),
                new DBParam("MODIF_TS", ts),
                new DBParam("MODIF_USERKEY", userKey),
                new DBParam("SCHEME_ID_PRJ_ID", makeSchemeSettingsConstraint(schemeId, projectId))
        );
    }

    /**
     * Optional values missing from the entity are stored as null columns, and a missing auto
     * distribution becomes an empty rule with null type and null value.
     */
    private AOCategory createAOCategory(int aoSchemeId, CategoryEntity category) {
        String issueTypeIds = category.getIssueTypeIdsRaw().orElse(null);
        RestrictionsEntity restrictionsEntity = category.getRestrictions();
        String userKeys = restrictionsEntity.getUserKeysRaw().orElse(null);
        String groupNames = restrictionsEntity.getGroupNamesRaw().orElse(null);
        String projectRolesIds = restrictionsEntity.getProjectRoleIdsRaw().orElse(null);
        String fieldIds = restrictionsEntity.getFieldIdsRaw().orElse(null);
        AutoDistributionEntity autoDistributionEntity = category.getAutoDistribution().orElseGet(() -> AutoDistributionEntity.builder().build());
        Integer ruleTypeId = autoDistributionEntity.getRuleType().map(AutoDistributionRuleType::getId).orElse(null);
        String ruleValue = autoDistributionEntity.getValue().orElse(null);
        String categoryName = category.getName();
        AOCategory aoCategory = ao.create(
                AOCategory.class,
                new DBParam("SCHEME_ID", aoSchemeId),
                new DBParam("IS_BASIC", category.isDefaultCategory()),
                new DBParam("NAME", categoryName),
                new DBParam("POSITION_INDEX", category.getPositionIndex()),
                new DBParam("ISSUE_TYPE_IDS", issueTypeIds),
                new DBParam("USER_KEYS", userKeys),
                new DBParam("GROUP_NAMES", groupNames),
                new DBParam("FIELD_IDS", fieldIds),
                new DBParam("PROJECT_ROLE_IDS", projectRolesIds),
                new DBParam("RULE_TYPE_ID", ruleTypeId),
                new DBParam("RULE_VALUE", ruleValue),
                new DBParam("CAT_CONSTRAINT", makeCategoryConstraint(aoSchemeId, categoryName))
        );
        // Reads the row back by its new id and returns that instance, not the one returned by
        // create.
        return ao.get(AOCategory.class, aoCategory.getID());
    }

    private List<AOCategory> createAOCategories(int aoSchemeId, List<CategoryEntity> categories) {
        return categories.stream()
                .map(category -> createAOCategory(aoSchemeId, category))
                .collect(Collectors.toList());
    }

    /**
     * Groups every project-link row by scheme id; the order inside each list follows the stream,
     * and the query does not fix that order.
     */
    private Map<Integer, List<Long>> getProjectIdsBySchemeId() {
        Map<Integer, List<Long>> projectIdsBySchemeId = new HashMap<>();
        ao.stream(AOProjectScheme.class, Query.select(AOProjectScheme.ALL), aoProjectScheme -> {
            List<Long> projectIds = projectIdsBySchemeId.computeIfAbsent(aoProjectScheme.getSchemeId(), schemeId -> new LinkedList<>());
            projectIds.add(aoProjectScheme.getProjectId());
        });
        return projectIdsBySchemeId;
    }

    /**
     * The query sorts by scheme id and then position, and the rows reach
     * AOCategoriesDistinctMapMaker in that order, which builds the lists keyed by scheme id.
     */
    private Map<Integer, List<AOCategory>> getCategoriesBySchemeId() {
        String orderClause = String.format("%s, %s", AOCategory.SCHEME_ID, AOCategory.POSITION);
        Query query = Query.select(AOCategory.ALL)
                .from(AOCategory.class)
                .order(orderClause);
        AOCategoriesDistinctMapMaker mapMaker = new AOCategoriesDistinctMapMaker();
        ao.stream(AOCategory.class, query, mapMaker);
        return mapMaker.getResult();
    }

    /**
     * Selects only rows with a null project id, that is, default settings; if one scheme had
     * several such rows, the last one streamed would stay in the map.
     */
    private Map<Integer, AOSchemeSettings> getDefaultAOSchemeSettingsBySchemeId() {
        Query query = Query.select(AOSchemeSettings.ALL)
                .from(AOSchemeSettings.class)
                .where("PROJECT_ID IS NULL");
        Map<Integer, AOSchemeSettings> aoSchemeSettingsBySchemeId = new HashMap<>();
        ao.stream(AOSchemeSettings.class, query, aoSchemeSettings -> aoSchemeSettingsBySchemeId.put(aoSchemeSettings.getSchemeId(), aoSchemeSettings));
        return aoSchemeSettingsBySchemeId;
    }

    /**
     * Per-scheme form of getProjectIdsBySchemeId, used by fillProjectIds.
     */
    private List<Long> getSchemeProjectIds(int aoSchemeId) {
        String whereClause = String.format("%s = ?", AOProjectScheme.SCHEME_ID);
        Query query = Query.select(AOProjectScheme.ALL)
                .where(whereClause, aoSchemeId);
        List<Long> projectIds = new LinkedList<>();
        ao.stream(AOProjectScheme.class, query, aoProjectScheme -> projectIds.add(aoProjectScheme.getProjectId()));
        return projectIds;
    }

    /**
     * limit(1) yields at most one link for the project, and an empty result array gives an empty
     * Optional.
     */
    private Optional<AOProjectScheme> getAOProjectScheme(long projectId) {
        String whereClause = String.format("%s = ?", AOProjectScheme.PROJECT_ID);
        Query query = Query.select().where(whereClause, projectId).limit(1);
        return Stream.of(ao.find(AOProjectScheme.class, query)).findFirst();
    }

    /**
     * Empty when no scheme row has this id.
     */
    private Optional<AOScheme> getAOScheme(int schemeId) {
        Query query = Query.select().from(AOScheme.class).where("ID = ?", schemeId).limit(1);
        return Stream.of(ao.find(AOScheme.class, query)).findFirst();
    }

    /**
     * Lowercases the argument to compare it with SEARCH_NAME; if several schemes share a
     * lowercased name, limit(1) returns only the first.
     */
    private Optional<AOScheme> getAOSchemeByName(String name) {
        String whereClause = String.format("%s = ?", AOScheme.SEARCH_NAME);
        Query query = Query.select(AOScheme.ALL)
                .where(whereClause, name.toLowerCase()).limit(1);
        return Stream.of(ao.find(AOScheme.class, query)).findFirst();
    }

    /**
     * Builds one entity with its own three queries (default settings, categories by position,
     * project ids). The stream wraps a single element, so get() always finds a value.
     */
    private SchemeEntity toSchemeEntity(AOScheme aoScheme) {
        return Stream.of(aoScheme)
                .map(AOSchemeContext::new)
                .map(this::fillDefaultSettings)
                .map(this::fillCategories)
                .map(this::fillProjectIds)
                .map(this::toSchemeEntity)
                .findFirst().get();
    }

    /**
     * Replaces any categories already in the context with this scheme's rows, ordered by position
     * index.
     */
    private AOSchemeContext fillCategories(AOSchemeContext context) {
        String whereClause = String.format("%s = ?", AOCategory.SCHEME_ID);
        Query query = Query.select()
                .from(AOCategory.class)
                .where(whereClause, context.getSchemeId())
                .order("POSITION_INDEX");
        context.categories = Stream.of(ao.find(AOCategory.class, query)).collect(Collectors.toList());
        return context;
    }

    /**
     * Leaves context.settings as it was when the scheme has no default settings row.
     */
    private AOSchemeContext fillDefaultSettings(AOSchemeContext context) {
        String whereClause = String.format("%s = ? AND %s IS NULL", AOSchemeSettings.SCHEME_ID, AOSchemeSettings.PROJECT_ID);
        Query settingsQuery = Query.select()
                .from(AOSchemeSettings.class)
                .where(whereClause, context.getSchemeId())
                .limit(1);
        Stream.of(ao.find(AOSchemeSettings.class, settingsQuery))
                .findFirst()
                .ifPresent(aoSchemeSettings -> context.settings = aoSchemeSettings);
        return context;
    }

    private AOSchemeContext fillProjectIds(AOSchemeContext context) {
        context.projectIds = getSchemeProjectIds(context.getSchemeId());
        return context;
    }

    /**
     * Collects the categories into a mutable ArrayList. Thumbnail size and forms field type come
     * from the default settings, and the stored field type id is mapped back through
     * FormsFieldType.getFormsFieldType.
     */
    private SchemeEntity toSchemeEntity(AOSchemeContext context) {
        AOScheme scheme = context.scheme;
        List<CategoryEntity> categories = context.categories
                .stream()
                .map(this::toCategoryEntity)
                .collect(Collectors.toCollection(ArrayList::new));
        return SchemeEntity.builder()
                .id(scheme.getID())
                .name(scheme.getName())
                .lastModifiedUserKey(scheme.getLastModifiedUserKey())
                .lastModifiedTimestamp(scheme.getLastModifiedTimestamp())
                .imageThumbnailSize(context.settings.getImageThumbnailSize())
                .formsFieldType(FormsFieldType.getFormsFieldType(context.settings.getFormsFieldTypeId()))
                .categories(categories)
                .build();
    }

    /**
     * A null default flag is read as false. Auto distribution is set only when a rule type id is
     * stored and maps to an AutoDistributionRuleType; otherwise the entity has none.
     */
    private CategoryEntity toCategoryEntity(AOCategory aoCategory) {
        RestrictionsEntity restrictions = RestrictionsEntity.builder()
                .userKeys(aoCategory.getRestrictionUserKeys())
                .projectRoleIds(aoCategory.getRestrictionProjectRoleIds())
                .groupNames(aoCategory.getRestrictionGroupNames())
                .fieldIds(aoCategory.getRestrictionFieldIds())
                .build();
        CategoryEntity.Builder builder = CategoryEntity.builder()
                .id(aoCategory.getID())
                .schemeId(aoCategory.getSchemeId())
                .defaultCategory(Optional.ofNullable(aoCategory.getDefault()).orElse(false))
                .name(aoCategory.getName())
                .issueTypeIds(aoCategory.getIssueTypeIds())
                .positionIndex(aoCategory.getPositionIndex())
                .restrictions(restrictions);

        Optional.ofNullable(aoCategory.getRuleTypeId())
                .map(AutoDistributionRuleType::getAutoDistributionRuleType)
                .map(type -> AutoDistributionEntity.builder().ruleType(type).value(aoCategory.getRuleValue()).build())
                .ifPresent(builder::autoDistribution);
        return builder.build();
    }

    /**
     * Key joining scheme id and category name, e.g. scheme 5 and "Docs" give "5_Docs"; it is
     * written on create and rebuilt in updateAOCategory when the name changes.
     */
    private String makeCategoryConstraint(int schemeId, String categoryName) {
        return String.format("%d_%s", schemeId, categoryName);
    }

    // Default settings (no project) are keyed by the scheme id alone
    private String makeSchemeSettingsConstraint(int schemeId, Long projectId) {
        // Scheme 5 gives "5" for its defaults, and scheme 5 with project 10100 gives "5_10100".
        return projectId == null ? Integer.toString(schemeId) : String.format("%d_%d", schemeId, projectId);
    }
}
