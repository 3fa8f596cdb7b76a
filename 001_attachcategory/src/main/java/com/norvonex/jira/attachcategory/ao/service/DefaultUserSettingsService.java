/*
 * Keeps per-user preferences in Active Objects UserSettings rows, each found by user key plus
 * either a settings key or a project id. Remembered e-mail addresses and project-scoped Settings
 * are stored as JSON through JsonSerializer. The feature-discovery row holds a version string, and
 * the copy-email-to-comments flag for a project is a row whose only meaning is that it exists.
 * Every lookup goes through findByQuery, which returns the first matching row. Rows are created by
 * one of two private factories and then re-read by ID before the caller fills in the settings and
 * saves.
 */
package com.norvonex.jira.attachcategory.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.ao.entity.UserSettings;
import com.norvonex.jira.attachcategory.entity.AutocompleteEntity;
import com.norvonex.jira.attachcategory.entity.Settings;
import com.norvonex.jira.attachcategory.globalsetting.GlobalSettingsService;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.norvonex.jira.attachcategory.ao.service.SettingsKeys.COPY_EMAIL_TO_COMMENTS_CHECKED;
import static com.norvonex.jira.attachcategory.ao.service.SettingsKeys.FEATURE_DISCOVERY_KEY;
import static com.norvonex.jira.attachcategory.ao.service.SettingsKeys.FEATURE_DISCOVERY_VERSION;
import static com.norvonex.jira.attachcategory.ao.service.SettingsKeys.MAILS;

@Component
public class DefaultUserSettingsService implements UserSettingsService {

    private ActiveObjects ao;
    private JsonSerializer jsonSerializer;
    private GlobalSettingsService globalSettingsService;
    private ProjectManager projectManager;

    /**
     * JSON of an empty AutocompleteEntity, serialized once at construction and returned whenever a
     * user has no stored address row.
     */
    private final String emptyMails;

    @Autowired
    public DefaultUserSettingsService(@ComponentImport ActiveObjects ao,
                                      JsonSerializer jsonSerializer,
                                      GlobalSettingsService globalSettingsService,
                                      @ComponentImport ProjectManager projectManager) {
        this.ao = ao;
        this.jsonSerializer = jsonSerializer;
        this.globalSettingsService = globalSettingsService;
        this.projectManager = projectManager;

        this.emptyMails = jsonSerializer.serialize(new AutocompleteEntity());
    }

    @Override
    public String getMails(String userKey) {
        // Returns the stored JSON unchanged, without deserializing it.
        return findByUserKeyAndSettingsKey(userKey, MAILS)
                .map(UserSettings::getSettings)
                .orElse(emptyMails);
    }

    @Override
    public void addMails(String userKey, Set<String> mails) {
        // A row created here has no settings yet, so the null check below starts it from an empty
        // AutocompleteEntity instead of deserializing.
        UserSettings entity = findByUserKeyAndSettingsKey(userKey, MAILS)
                .orElseGet(() -> createByUserKeyAndSettingsKey(userKey, MAILS));

        AutocompleteEntity autocompleteEntity = Optional.ofNullable(entity.getSettings())
                .map(settings -> jsonSerializer.deserialize(settings, AutocompleteEntity.class))
                .orElseGet(AutocompleteEntity::new);

        // The new addresses go into the deserialized entity, and the whole JSON value is then
        // rewritten; nothing is appended in place.
        autocompleteEntity.add(mails);

        entity.setSettings(jsonSerializer.serialize(autocompleteEntity));
        entity.save();
    }

    /**
     * Return true if feature discovery enabled globally and it's not displayed for user.
     *
     * @return true if feature discovery is enabled.
     */
    @Override
    public boolean shouldShowFD(String userKey) {
        // A global value that is absent counts as disabled, so nothing is shown.
        boolean fdEnabled = globalSettingsService.getShowFD().orElse(Boolean.FALSE);
        if (!fdEnabled) {
            return false;
        }

        // No row means the user has never dismissed it, so it is shown. A stored value other than
        // the current version constant also shows it, for example "1.5" against "1.6".
        return findByUserKeyAndSettingsKey(userKey, FEATURE_DISCOVERY_KEY)
                .map(us -> !FEATURE_DISCOVERY_VERSION.equals(us.getSettings()))
                .orElse(true);
    }

    @Override
    public void saveFDVersion(String userKey) {
        UserSettings entity = findByUserKeyAndSettingsKey(userKey, FEATURE_DISCOVERY_KEY)
                .orElseGet(() -> createByUserKeyAndSettingsKey(userKey, FEATURE_DISCOVERY_KEY));
        // Recording the current version makes shouldShowFD return false for this user until the
        // version constant changes.
        entity.setSettings(FEATURE_DISCOVERY_VERSION);
        entity.save();
    }

    @Override
    public boolean isCopyEmailToCommentChecked(String userKey, long projectId) {
        // The key is built per project, for example project 10000 gives
        // "copy-email-to-comments_10000". Only the presence of the row is tested; its contents are
        // never read.
        String settingsKey = COPY_EMAIL_TO_COMMENTS_CHECKED + "_" + projectId;
        return findByUserKeyAndSettingsKey(userKey, settingsKey).isPresent();
    }

    @Override
    public void setStateCopyEmailToComment(String userKey, long projectId, boolean checked) {
        String settingsKey = COPY_EMAIL_TO_COMMENTS_CHECKED + "_" + projectId;

        // map and orElseGet are used only for their side effects, and the returned Boolean is
        // discarded. An existing row is deleted when unchecked, a missing row is created when
        // checked, and the other two cases change nothing.
        findByUserKeyAndSettingsKey(userKey, settingsKey).map(userSettings -> {
            if (!checked) {
                ao.delete(userSettings);
            }
            return checked;
        }).orElseGet(() -> {
            if (checked) {
                createByUserKeyAndSettingsKey(userKey, settingsKey);
            }
            return checked;
        });
    }

    @Override
    public Optional<Settings> getSettings(String userKey, long projectId) {
        // A missing row, or one whose JSON is blank, both give an empty Optional.
        return findByUserKeyAndProjectId(userKey, projectId).map(UserSettings::getSettings)
                .filter(StringUtils::isNotBlank)
                .map(json -> jsonSerializer.deserialize(json, Settings.class));

    }

    @Override
    public void setSettings(String userKey, long projectId, Settings settings) {
        // If the project id resolves to no project, nothing is saved and no error is raised.
        Optional.ofNullable(projectManager.getProjectObj(projectId))
                .ifPresent(project -> {
                    UserSettings entity = findByUserKeyAndProjectId(userKey, projectId)
                            .orElseGet(() -> createUserSettings(project, userKey));
                    entity.setSettings(jsonSerializer.serialize(settings));
                    entity.save();
                });

    }

    /**
     * The settings key is written to the PROJECT_KEY column and no project id is set. The row is
     * then re-read by ID so the caller works with a freshly loaded entity.
     */
    private UserSettings createByUserKeyAndSettingsKey(String userKey, String settingsKey) {
        UserSettings entity = ao.create(UserSettings.class,
                new DBParam("USER_KEY", userKey),
                new DBParam("PROJECT_KEY", settingsKey));
        return ao.get(UserSettings.class, entity.getID());
    }

    /**
     * limit(1) takes one matching row, so if duplicates exist the others are ignored.
     */
    private Optional<UserSettings> findByUserKeyAndProjectId(String userKey, long projectId) {
        String where = String.format("%s = ? AND %s = ?", UserSettings.USER_KEY, UserSettings.PROJECT_ID);
        Query query = Query.select().where(where, userKey, projectId).limit(1);

        return findByQuery(query);
    }

    private Optional<UserSettings> findByQuery(Query query) {
        UserSettings[] result = ao.find(UserSettings.class, query);
        // An empty result array becomes Optional.empty(); otherwise the first element is used.
        return result.length == 0 ? Optional.empty() : Optional.of(result[0]);
    }

    private Optional<UserSettings> findByUserKeyAndSettingsKey(String userKey, String settingsKey) {
        String where = String.format("%s = ? AND %s = ?", UserSettings.USER_KEY, UserSettings.KEY);
        Query query = Query.select().where(where, userKey, settingsKey).limit(1);

        return findByQuery(query);
    }

    /**
     * Project-scoped rows hold both the numeric project id and the project key, which sets them
     * apart from the settings-key rows built above.
     */
    private UserSettings createUserSettings(Project project, String userKey) {
        UserSettings entity = ao.create(UserSettings.class,
                new DBParam("USER_KEY", userKey),
                new DBParam("PROJECT_ID", project.getId()),
                new DBParam("PROJECT_KEY", project.getKey()));
        return ao.get(UserSettings.class, entity.getID());
    }
}
