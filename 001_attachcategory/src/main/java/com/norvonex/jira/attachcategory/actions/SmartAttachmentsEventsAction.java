/*
 * Backs a Jira admin page for choosing which issue event types are used for attachment actions.
 * Getters read the stored event type ids from GlobalSettingsService and substitute -1 when none is
 * set. Setters write the given values straight through to the same service. The lists of available
 * event types come from JiraIssueEventTypeUtil. The selected custom create and update event ids
 * both come from one stored CustomIssueEventTypeIds object.
 */
package com.norvonex.jira.attachcategory.actions;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.norvonex.jira.attachcategory.event.JiraIssueEventTypeUtil;
import com.norvonex.jira.attachcategory.event.entity.CustomIssueEventTypeIds;
import com.norvonex.jira.attachcategory.globalsetting.GlobalSettingsService;

import java.util.Collections;
import java.util.List;

public class SmartAttachmentsEventsAction extends JiraWebActionSupport {
    /**
     * Sentinel id meaning no event type is stored. getNotSelectedEventTypeId returns the same
     * value, so the page can compare a stored id against it.
     */
    public static final Long EVENT_NOT_SET = -1L;

    private GlobalSettingsService globalSettingsService;
    private JiraWebResourceManager webResourceManager;
    private JiraIssueEventTypeUtil jiraIssueEventTypeUtil;

    public SmartAttachmentsEventsAction(GlobalSettingsService globalSettingsService,
                                        JiraWebResourceManager webResourceManager,
                                        JiraIssueEventTypeUtil jiraIssueEventTypeUtil) {
        this.globalSettingsService = globalSettingsService;
        this.webResourceManager = webResourceManager;
        this.jiraIssueEventTypeUtil = jiraIssueEventTypeUtil;
    }

    /**
     * Delegates directly to the utility, and this action adds no filtering of its own.
     */
    public List<EventType> getNotSystemGenericEventTypes() {
        return jiraIssueEventTypeUtil.getJiraNotSystemGenericEventTypes();
    }

    public List<EventType> getNotSystemEventTypes() {
        return jiraIssueEventTypeUtil.getJiraNotSystemEventTypes();
    }

    public Long getNotSelectedEventTypeId() {
        return EVENT_NOT_SET;
    }

    /**
     * An empty Optional from the service becomes -1, for example before any event type has been
     * saved.
     */
    public Long getAddAttachmentIntoCategoryEventTypeId() {
        return  globalSettingsService.getAddAttachmentToCategoryEventTypeId()
                .orElse(EVENT_NOT_SET);
    }

    public Long getAddAttachmentIntoDocumentEventTypeId() {
        return  globalSettingsService.getAddAttachmentToDocumentEventTypeId()
                .orElse(EVENT_NOT_SET);
    }

    public Long getAttachmentRenamedEventTypeId() {
        return globalSettingsService.getAttachmentRenamedEventTypeId().orElse(EVENT_NOT_SET);
    }

    public Long getAttachmentMovedEventTypeId() {
        return globalSettingsService.getAttachmentMovedEventTypeId().orElse(EVENT_NOT_SET);
    }

    /**
     * Passes the value through unchanged, including null or -1, and makes no check here that the
     * id names an existing event type.
     */
    public void setAddAttachmentIntoCategoryEventTypeId(Long eventTypeId) {
        globalSettingsService.setAddAttachmentToCategoryEventTypeId(eventTypeId);
    }

    public void setAddAttachmentIntoDocumentEventTypeId(Long eventTypeId) {
        globalSettingsService.setAddAttachmentToDocumentEventTypeId(eventTypeId);
    }

    public void setAttachmentRenamedEventTypeId(Long eventTypeId) {
        globalSettingsService.setAttachmentRenamedEventTypeId(eventTypeId);
    }

    public void setAttachmentMovedEventTypeId(Long eventTypeId) {
        globalSettingsService.setAttachmentMovedEventTypeId(eventTypeId);
    }

    /**
     * When no custom ids are stored, this returns an empty list instead of null, so the view can
     * iterate without a null check.
     */
    public List<Long> getSelectedCustomCreateIssueEventTypeIds() {
        return globalSettingsService.getCustomIssueEventTypeIds()
                .map(CustomIssueEventTypeIds::getCreateIssueEventTypeIds)
                .orElseGet(Collections::emptyList);
    }

    /**
     * Reads the same stored object as the create-event getter, taking only its update-event list.
     */
    public List<Long> getSelectedCustomUpdateIssueEventTypeIds() {
        return globalSettingsService.getCustomIssueEventTypeIds()
                .map(CustomIssueEventTypeIds::getUpdateIssueEventTypeIds)
                .orElseGet(Collections::emptyList);
    }

    public JiraWebResourceManager getWebResourceManager() {
        return webResourceManager;
    }
}
