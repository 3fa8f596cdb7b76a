/*
 * Keeps plugin-wide settings as string key/value rows through GlobalSettingsDAO, converting them
 * to and from booleans, longs and JSON. Each getter reads one key and returns an empty Optional
 * when no row exists for it. Setters overwrite the row, but the event type id setters and the
 * custom id setter delete the row when the value means "not set", so the matching getter reports
 * empty again. Per-user onboarding uses one row per user key, where the row's presence is the
 * flag. JsonSerializer converts the custom event type id object to and from its stored text.
 */
package com.norvonex.jira.attachcategory.globalsetting;

import com.norvonex.jira.attachcategory.actions.SmartAttachmentsEventsAction;
import com.norvonex.jira.attachcategory.event.entity.CustomIssueEventTypeIds;
import com.norvonex.jira.attachcategory.globalsetting.dao.GlobalSettingsDAO;
import com.norvonex.jira.attachcategory.globalsetting.entity.AOGlobalSetting;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GlobalSettingsService {
    private static final String FEATURE_DISCOVERY_KEY = "feature-discovery";
    private static final String GOOGLE_ANALYTICS_KEY = "google-analytics";
    /**
     * Onboarding keys are this prefix followed by the user key, so user key "admin" gives the key
     * "on-boarding-admin".
     */
    private static final String ON_BOARDING_PREFIX_KEY = "on-boarding-";

    private static final String EVENT_ATT_ADD_TO_CATEGORY_KEY = "eventTypeId-add-to-category";
    private static final String EVENT_ATT_ADD_TO_DOCUMENT_KEY = "eventTypeId-add-to-document";
    private static final String EVENT_ATT_RENAMED_KEY = "eventTypeId-attach-renamed";
    private static final String EVENT_ATT_MOVED = "eventTypeId-attach-moved";
    private static final String CUSTOM_EVENT_TYPE_IDS = "custom-event-type-ids";

    private GlobalSettingsDAO globalSettingsDAO;
    private JsonSerializer jsonSerializer;

    @Autowired
    public GlobalSettingsService(GlobalSettingsDAO globalSettingsDAO, JsonSerializer jsonSerializer) {
        this.globalSettingsDAO = globalSettingsDAO;
        this.jsonSerializer = jsonSerializer;
    }

    public Optional<Boolean> getShowFD() {
        return getBooleanValueByKey(FEATURE_DISCOVERY_KEY);
    }

    /**
     * The argument must not be null, because it is unboxed for Boolean.toString(boolean).
     */
    public void setShowFD(Boolean showFD) {
        globalSettingsDAO.setSetting(FEATURE_DISCOVERY_KEY, Boolean.toString(showFD));
    }

    public Optional<Boolean> getStateGA() {
        return getBooleanValueByKey(GOOGLE_ANALYTICS_KEY);
    }

    public void setStateGA(Boolean activeGA) {
        globalSettingsDAO.setSetting(GOOGLE_ANALYTICS_KEY, Boolean.toString(activeGA));
    }

    /**
     * Only the existence of the row is checked; its stored value is never read.
     */
    public boolean isUserOnBoardingStateExist(String userKey) {
        return globalSettingsDAO.getSetting(ON_BOARDING_PREFIX_KEY + userKey).isPresent();
    }

    public void setUserOnBoardingState(String userKey) {
        // The DAO updates an existing row, so calling this again for the same user keeps a single
        // row.
        globalSettingsDAO.setSetting(ON_BOARDING_PREFIX_KEY + userKey, "");
    }

    public Optional<Long> getAddAttachmentToCategoryEventTypeId() {
        return getLongValueByKey(EVENT_ATT_ADD_TO_CATEGORY_KEY);
    }

    public void setAddAttachmentToCategoryEventTypeId(long eventTypeId) {
        setEventTypeIdIfPresent(EVENT_ATT_ADD_TO_CATEGORY_KEY, eventTypeId);
    }

    public Optional<Long> getAddAttachmentToDocumentEventTypeId() {
        return getLongValueByKey(EVENT_ATT_ADD_TO_DOCUMENT_KEY);
    }

    public void setAddAttachmentToDocumentEventTypeId(long eventTypeId) {
        setEventTypeIdIfPresent(EVENT_ATT_ADD_TO_DOCUMENT_KEY, eventTypeId);
    }

    public Optional<Long> getAttachmentRenamedEventTypeId() {
        return getLongValueByKey(EVENT_ATT_RENAMED_KEY);
    }

    public void setAttachmentRenamedEventTypeId(long eventTypeId) {
        setEventTypeIdIfPresent(EVENT_ATT_RENAMED_KEY, eventTypeId);
    }

    public Optional<Long> getAttachmentMovedEventTypeId() {
        return getLongValueByKey(EVENT_ATT_MOVED);
    }

    public void setAttachmentMovedEventTypeId(long eventTypeId) {
        setEventTypeIdIfPresent(EVENT_ATT_MOVED, eventTypeId);
    }

    /**
     * Returns empty when no row exists; otherwise the stored JSON is deserialized into a new
     * object.
     */
    public Optional<CustomIssueEventTypeIds> getCustomIssueEventTypeIds() {
        return getStringValueByKey(CUSTOM_EVENT_TYPE_IDS)
                .map(customEventTypeIdsRaw -> jsonSerializer
                        .deserialize(customEventTypeIdsRaw, CustomIssueEventTypeIds.class));
    }

    /**
     * When both the create and update id lists are empty, the row is deleted so the getter returns
     * empty rather than an empty object. Otherwise the serialized JSON replaces the stored value.
     * Both lists must be non-null.
     */
    public void setCustomIssueEventTypeIds(CustomIssueEventTypeIds customIssueEventTypeIds) {
        if (customIssueEventTypeIds.getCreateIssueEventTypeIds().size() <= 0 &&
                customIssueEventTypeIds.getUpdateIssueEventTypeIds().size() <= 0) {
            globalSettingsDAO.removeSetting(CUSTOM_EVENT_TYPE_IDS);
        } else {
            globalSettingsDAO.setSetting(CUSTOM_EVENT_TYPE_IDS, jsonSerializer.serialize(customIssueEventTypeIds));
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; any other stored text gives
     * false rather than an error.
     */
    private Optional<Boolean> getBooleanValueByKey(String key) {
        Optional<AOGlobalSetting> aoGlobalSettingOptional = globalSettingsDAO.getSetting(key);
        if (aoGlobalSettingOptional.isPresent()) {
            String booleanValue = aoGlobalSettingOptional.get().getValue();
            return Optional.of(Boolean.valueOf(booleanValue));
        }
        return Optional.empty();
    }

    /**
     * Long.valueOf throws NumberFormatException when the stored text is not a decimal long; values
     * written by setEventTypeIdIfPresent come from Long.toString, so they read back unchanged.
     */
    private Optional<Long> getLongValueByKey(String key) {
        Optional<AOGlobalSetting> aoGlobalSettingOptional = globalSettingsDAO.getSetting(key);
        if (aoGlobalSettingOptional.isPresent()) {
            String longValue = aoGlobalSettingOptional.get().getValue();
            return Optional.of(Long.valueOf(longValue));
        }
        return Optional.empty();
    }

    private Optional<String> getStringValueByKey(String key) {
        return globalSettingsDAO.getSetting(key)
                .map(AOGlobalSetting::getValue);
    }

    /**
     * The primitive id is boxed for the equals check against EVENT_NOT_SET. A match deletes the
     * row, so the getter reports empty; any other id is stored as its decimal text, for example
     * 10002 becomes "10002".
     */
    private void setEventTypeIdIfPresent(String key, long eventTypeId) {
        if (SmartAttachmentsEventsAction.EVENT_NOT_SET.equals(eventTypeId)) {
            globalSettingsDAO.removeSetting(key);
        } else {
            globalSettingsDAO.setSetting(key, Long.toString(eventTypeId));
        }
    }
}
