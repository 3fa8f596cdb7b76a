/*
 * Converts per-project category configurations, stored as JSON in ProjectCategory rows, into
 * scheme records for model version 6. upgrade streams ProjectCategory rows and skips a row when it
 * has no project id, when its project no longer exists, when its config is disabled and trivial,
 * or when the project already has a scheme. It migrates the first remaining row of each project.
 * Migration runs in one transaction: it creates a scheme, scheme settings and one AOCategory per
 * local category, and records local-to-database ids in a map. It then links the project to the
 * scheme when the config is enabled, and rewrites attachments, auto-distribution rules and user
 * settings through that map.
 */
package com.norvonex.jira.attachcategory.upgrade.v6;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.google.common.base.Joiner;
import com.norvonex.jira.attachcategory.ao.CustomTransactionManager;
import com.norvonex.jira.attachcategory.ao.CustomTransactionManagerImpl;
import com.norvonex.jira.attachcategory.ao.entity.UserSettings;
import com.norvonex.jira.attachcategory.attachment.entity.AOAttachment;
import com.norvonex.jira.attachcategory.entity.Settings;
import com.norvonex.jira.attachcategory.project.dao.AOProjectConfigAutoDistributionRule;
import com.norvonex.jira.attachcategory.project.entity.Category;
import com.norvonex.jira.attachcategory.project.entity.ProjectCategory;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;
import com.norvonex.jira.attachcategory.scheme.FormsFieldType;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOCategory;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOProjectScheme;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOScheme;
import com.norvonex.jira.attachcategory.scheme.dao.entity.AOSchemeSettings;
import com.norvonex.jira.attachcategory.util.JsonSerializer;
import com.norvonex.jira.attachcategory.util.ObjectSink;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemeUpgradeTask implements ActiveObjectsUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(SchemeUpgradeTask.class);

    /**
     * Assigned by upgrade; every helper reads it, so they only work inside that call.
     */
    private ActiveObjects ao;
    private final JsonSerializer jsonSerializer;
    private final ProjectManager projectManager;
    /**
     * Left null unless injected; prepareForMigration then falls back to a
     * CustomTransactionManagerImpl.
     */
    private CustomTransactionManager transactionManager = null;
    /**
     * Project ids that were migrated or already had a scheme; they are checked before any lookup
     * so later rows of the same project are skipped.
     */
    private Set<Long> migratedProjectIds = new TreeSet<>();

    public SchemeUpgradeTask(ProjectManager projectManager) {
        this.jsonSerializer = new JsonSerializer();
        this.projectManager = projectManager;
    }

    /**
     * Takes effect only when called before upgrade, because prepareForMigration creates a default
     * manager only when none is set.
     */
    public void setTransactionManager(CustomTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("6");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        this.ao = ao;
        prepareForMigration();

        // A mutable holder is needed because locals captured by the stream lambda must be
        // effectively final.
        ObjectSink<Long> lastProjectId = new ObjectSink<>(-1L);

        // Ordering by PROJECT_ID then ID keeps each project's rows together and puts its lowest-id
        // row first, so that is the row that gets migrated.
        final Query query = Query
                .select("ID, PROJECT_ID, KEY, CATEGORIES")
                .from(ProjectCategory.class)
                .order("PROJECT_ID, ID");
        ao.stream(ProjectCategory.class, query, entity -> {
            log.warn("Project category. id: {}, projectId:{}, key: {}, categories: {}", entity.getID(), entity.getProjectId(), entity.getKey(), entity.getCategories());
            ProjectConfig config = toProjectConfig(entity);

            final Optional<Long> currentProjectIdOptional = Optional.ofNullable(entity.getProjectId());
            if(!currentProjectIdOptional.isPresent()) {
                return;
            }
            final Long currentProjectId = currentProjectIdOptional.get();
            if (migratedProjectIds.contains(currentProjectId)) {
                return;
            }

            // A project id with no live project is skipped without being recorded in
            // migratedProjectIds.
            final Optional<Project> projectOptional = Optional.ofNullable(projectManager.getProjectObj(currentProjectId));
            if(!projectOptional.isPresent()) {
                return;
            }
            if (!isAcceptable(config)) {
                log.warn("Ignore empty project config. {}", currentProjectId);
                return;
            }

            // A project that already has a scheme is recorded so its remaining rows return early
            // at the set check.
            if (isSchemeExists(currentProjectId)) {
                migratedProjectIds.add(currentProjectId);

                return;
            }

            Project project = projectOptional.get();

            if (!currentProjectId.equals(lastProjectId.get())) {
                lastProjectId.accept(currentProjectId);

                // The id is recorded before migrating, so later rows for this project are skipped
                // whether or not migration succeeds.
                migratedProjectIds.add(currentProjectId);

                String schemeName = createSchemeName(project);

                try {
                    migrateProjectCategory(currentProjectId, schemeName, config);
                } catch (Exception e) {
                    log.error(String.format("Failed. config: %s, projectId: %d, id: %d\n", entity.getCategories(), currentProjectId, entity.getID()), e);
                    // Rethrown after logging so the failure leaves the stream callback and stops
                    // the upgrade, rather than moving on to the next project.
                    throw e;
                }
            } else {
                log.warn("Scheme for project {} already exists", currentProjectId);
            }
        });
    }

    // A disabled config that holds only the untouched default category is not worth migrating
    private boolean isAcceptable(ProjectConfig config) {
        // An enabled config is migrated whatever categories it holds.
        if (!config.isDisabled()) {
            return true;
        }
        // get(0) below assumes a disabled config has at least one category. Example: a disabled
        // config holding only {id 0, "Uncategorized", no permissions} returns false, and the same
        // category named "Docs" returns true.
        List<Category> categoryList = config.getCategories();
        if (categoryList.size() > 1) {
            return true;
        }
        Category category = categoryList.get(0);
        if (!category.getId().equals(0)) {
            return true;
        }
        if (!category.getName().equals("Uncategorized")) {
            return true;
        }
        return category.hasPermissions();
    }

    private boolean isSchemeExists(Long projectId) {
        // Fetches at most one id, because only whether any row exists matters.
        final Query query = Query
                .select("ID")
                .from(AOProjectScheme.class)
                .where("PROJECT_ID = ?", projectId)
                .limit(1);
        // The sink turns true only if the callback runs, which means at least one AOProjectScheme
        // row matched.
        ObjectSink<Boolean> invoked = new ObjectSink<>(false);
        ao.stream(AOProjectScheme.class, query, e -> {
            invoked.accept(true);
        });
        return invoked.get();
    }

    private void prepareForMigration() {
        // Brings every table read or written later in this task up to its current entity
        // definition before the first query runs.
        ao.migrate(AOScheme.class,
                AOSchemeSettings.class,
                AOCategory.class,
                AOAttachment.class,
                AOProjectScheme.class,
                UserSettings.class,
                ProjectCategory.class,
                AOProjectConfigAutoDistributionRule.class
        );

        if (transactionManager == null) {
            transactionManager = new CustomTransactionManagerImpl();
        }
    }

    private void migrateProjectCategory(final Long projectId,
            final String schemeName,
            final ProjectConfig projectConfig) {

        log.warn("Migrate project categories for projectID [{}] to scheme with name [{}]",
                projectId,
                schemeName);

        // One timestamp is shared by the scheme and settings rows created in the same migration.
        long ts = new Date().getTime();
        transactionManager.executeInTransaction(() -> {
            // Maps config-local category ids to the generated AOCategory ids; the attachment, rule
            // and user-settings steps all read it.
            Map<Integer, Integer> localIdToDB = new HashMap<>();

            AOScheme scheme = ao.create(AOScheme.class,
                    new DBParam("NAME", schemeName),
                    new DBParam("SEARCH_NAME", schemeName.toLowerCase()),
                    new DBParam("MODIF_USERKEY", "admin"),
                    new DBParam("MODIF_TS", ts)
            );

            // The settings row carries a null project id and is tied to the scheme through
            // SCHEME_ID and SCHEME_ID_PRJ_ID, which holds the scheme id as text.
            AOSchemeSettings settings = ao.create(AOSchemeSettings.class,
                    new DBParam("SCHEME_ID", scheme.getID()),
                    new DBParam("PROJECT_ID", null),
                    new DBParam("MODIF_TS", ts),
                    new DBParam("MODIF_USERKEY", "admin"),
                    new DBParam("THMB_SIZE", projectConfig.getImageSize()),
                    new DBParam("FIELD_TYPE_ID", projectConfig.isFormDropZones() ?
                            FormsFieldType.DROP_ZONES.getId() :
                            FormsFieldType.DROP_DOWN.getId()),
                    new DBParam("SCHEME_ID_PRJ_ID", Integer.toString(scheme.getID()))
            );

            Set<String> migratedCategoryNames = new TreeSet<>();

            // The default category is created first and marked IS_BASIC, so it keeps its plain
            // name; name clashes among the other categories get suffixes.
            Category defaultCategory = projectConfig.getDefaultCategory();

            createDatabaseCategory(scheme, defaultCategory, true, localIdToDB, migratedCategoryNames);
            // The filter drops the default category by id, so it is not created twice.
            projectConfig.getCategories().stream()
                    .filter(category -> !category.getId().equals(defaultCategory.getId()))
                    .forEach(category -> createDatabaseCategory(scheme, category, false, localIdToDB, migratedCategoryNames)
            );

            // A disabled config still gets a scheme and categories, but no project link.
            if (!projectConfig.isDisabled()) {
                ao.create(AOProjectScheme.class,
                        new DBParam("SCHEME_ID", scheme.getID()),
                        new DBParam("PROJECT_ID", projectId)
                );
            }
            // These three steps run inside the same transaction after every category exists,
            // because each depends on localIdToDB.
            migrateAttachments(projectId, localIdToDB);
            migrateCategoryRules(projectId, localIdToDB);
            migrateUserSettings(projectId, localIdToDB);

            return null;
        });
    }


    private void migrateAttachments(long projectId, Map<Integer, Integer> localIdToDB) {
        log.warn("Migrate sa-attachment, ProjectId: {}", projectId);

        // Keyset paging: each batch of 256 rows is ordered by ID and starts after the last ID of
        // the previous batch, and the loop ends on the first empty batch.
        int startId = -1;
        boolean stop = false;
        while(!stop) {
            final Query query = Query.select()
                    .from(AOAttachment.class)
                    .where("PROJECT_ID = ? AND ID > ?", projectId, startId)
                    .limit(256)
                    .order("ID");

            final AOAttachment[] attachments = ao.find(AOAttachment.class, query);
            stop = attachments.length == 0;
            if (!stop) {
                // Rows are only updated, never deleted or re-keyed, so paging by ID still reaches
                // every row once.
                startId = attachments[attachments.length - 1].getID();
                Stream.of(attachments).forEach(attachment -> {
                    log.warn("Process sa-attachment. id: {}, localCategory: {}", attachment.getID(), attachment.getCategoryId());
                    int localId = attachment.getCategoryId();
                    // Local id 0 is taken as the default category, so the map must hold key 0 for
                    // this unboxing to succeed.
                    int defaultCategoryId = localIdToDB.get(0);
                    // Example: with the map {0→17, 3→18}, an attachment with local id 3 gets 18
                    // and one with local id 5 falls back to 17.
                    int dbID = Optional.ofNullable(localIdToDB.get(localId)).orElseGet(() -> {
                        log.warn("localId {} not found in categories for project {}. Replaced by default category {}.", localId, projectId, defaultCategoryId);
                        return defaultCategoryId;
                    });
                    log.warn("Assigned category: {}", dbID);
                    attachment.setCategoryId(dbID);
                    attachment.save();
                });
            }
        }
    }

    private void migrateCategoryRules(long projectId, Map<Integer, Integer> localIdToDB) {
        log.warn("Migrate rules. ProjectId: {}", projectId);

        int startId = -1;
        boolean stop = false;
        while(!stop) {
            final Query query = Query.select()
                    .from(AOProjectConfigAutoDistributionRule.class)
                    .where("PROJECT_ID = ? AND ID > ?", projectId, startId)
                    .limit(256)
                    .order("ID");

            final AOProjectConfigAutoDistributionRule[] results = ao.find(AOProjectConfigAutoDistributionRule.class, query);
            stop = results.length == 0;
            if (!stop) {
                startId = results[results.length - 1].getID();
                Stream.of(results).forEach(rule -> {
                    log.warn("Process rule. Id: {}, localCategory: {}, typeId: {}, value: {}"
                            , rule.getID(), rule.getCategoryId(), rule.getRuleTypeId(), rule.getRuleValue());
                    int localId = rule.getCategoryId();
                    // Unlike attachments, a rule whose local category has no mapping is dropped
                    // rather than moved to the default.
                    Integer categoryId = localIdToDB.get(localId);
                    if (categoryId != null) {
                        // The rule's type and value are copied onto the category itself. If
                        // several rules map to one category, the highest-ID rule is saved last and
                        // wins.
                        AOCategory databaseCategory = ao.get(AOCategory.class, categoryId);
                        if (databaseCategory != null) {
                            databaseCategory.setRuleTypeId(rule.getRuleTypeId());
                            databaseCategory.setRuleValue(rule.getRuleValue());
                            databaseCategory.save();
                        }
                    } else {
                        log.warn("Rule was ignored. Category {} not found in categories for project {}", localId, projectId);
                    }
                });
            }
        }
    }

    private void migrateUserSettings(long projectId, Map<Integer, Integer> localIdToDB) {
        log.warn("Migrate user settings. ProjectId: {}", projectId);

        // The functions below form a pipeline: deserialize the JSON, remap the collapsed category
        // ids, then serialize the result again.
        Function<String, Settings> toObject = s -> jsonSerializer.deserialize(s, Settings.class);
        Function<Settings, String> toString = jsonSerializer::serialize;
        Function<Integer, Optional<Integer>> toNewId = id -> Optional.ofNullable(localIdToDB.get(id));
        // Rebuilds collapsedCats with database ids and drops entries that have no mapping.
        // Example: {0:true, 9:false} with the map {0→17} becomes {17:true}.
        Function<Settings, Settings> update = (settings) -> {
                Map<Integer, Boolean> collapsedCats = settings.getCollapsedCats();
                Map<Integer, Boolean> updatedCategories = new HashMap<>();
                collapsedCats.keySet().forEach(id -> {
                    boolean value = collapsedCats.get(id);
                    toNewId.apply(id).ifPresent(newId -> updatedCategories.put(newId, value));
                });
                settings.setCollapsedCats(updatedCategories);
                return settings;
            };

        int startId = -1;
        boolean stop = false;
        while(!stop) {
            final Query query = Query.select()
                    .from(UserSettings.class).where("PROJECT_ID = ? AND ID > ?", projectId, startId)
                    .limit(256)
                    .order("ID");
            final UserSettings[] results = ao.find(UserSettings.class, query);
            stop = results.length == 0;
            if (!stop) {
                startId = results[results.length - 1].getID();
                Stream.of(results).forEach(userSettings -> {
                    Consumer<String> persistSettings = (s) -> {
                        userSettings.setSettings(s);
                        userSettings.save();
                    };
                    // A row with null settings is left unsaved; any other row is rewritten.
                    Optional.ofNullable(userSettings.getSettings())
                            .map(toObject)
                            .map(update)
                            .map(toString)
                            .ifPresent(persistSettings);
                });
            }
        }
    }

    private void createDatabaseCategory(AOScheme scheme, Category localCategory,
            boolean isDefault, Map<Integer, Integer> localIdToDB, Set<String> migratedCategoryNames) {

        // Names are deduplicated within one scheme, since migratedCategoryNames is created per
        // migration.
        String categoryName = getUniqueCategoryName(localCategory.getName(), migratedCategoryNames);
        // Example: scheme id 4 and the name "Docs" give "4_Docs"; with deduplicated names this
        // value is unique within the scheme.
        String categoryConstraint = String.format("%d_%s", scheme.getID(), categoryName);

        final AOCategory category = ao.create(AOCategory.class,
                new DBParam("SCHEME_ID", scheme.getID()),
                new DBParam("NAME", categoryName),
                new DBParam("IS_BASIC", isDefault),
                new DBParam("POSITION_INDEX", localCategory.getPosition()),
                new DBParam("USER_KEYS", Joiner.on(",").join(localCategory.getUsers())),
                new DBParam("GROUP_NAMES", Joiner.on(",").join(localCategory.getGroups())),
                new DBParam("PROJECT_ROLE_IDS", Joiner.on(",").join(localCategory.getRoles())),
                new DBParam("ISSUE_TYPE_IDS", Joiner.on(",").join(localCategory.getIssueTypes())),
                new DBParam("CAT_CONSTRAINT", categoryConstraint));

        // If two local categories share an id, the later put overwrites the earlier mapping.
        localIdToDB.put(localCategory.getId(), category.getID());
        migratedCategoryNames.add(categoryName);
    }

    private String getUniqueCategoryName(String originalCategoryName, Set<String> migratedCategoryNames) {
        String finalCategoryName = originalCategoryName;
        int categoryNameRevision = 1;
        // Example: with "Docs" and "Docs_(1)" already taken, "Docs" tries "Docs_(1)" and then
        // returns "Docs_(2)". Matching is exact and case-sensitive.
        while (migratedCategoryNames.contains(finalCategoryName)) {
            finalCategoryName = String.format("%s_(%d)", originalCategoryName, categoryNameRevision);
            categoryNameRevision++;
        }
        return finalCategoryName;
    }

    private String createSchemeName(Project project) {
        // Example: a project named "Sales" with key "SAL" gives "Sales (SAL)".
        return String.format("%s (%s)", project.getName(), project.getKey());
    }

    private ProjectConfig toProjectConfig(ProjectCategory projectCategory) {
        // Reads the same JSON column that the v5 task rewrote.
        return jsonSerializer.deserialize(projectCategory.getCategories(), ProjectConfig.class);
    }
}
