/*
 * Turns attachment and document changes into Jira issue events through IssueEventManager. Each
 * public trigger packs its details into a parameter map under fixed keys and passes the event type
 * id configured in GlobalSettingsService to a dispatch helper. getEventTypeId drops the not-set
 * marker and event types Jira no longer knows, logging the latter; fire then dispatches with the
 * acting user. Triggers given an issue id load the issue first and skip firing if it is not found.
 * createIssueEventCommented only builds an event for the caller to use.
 */
package com.norvonex.jira.attachcategory.event;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.actions.SmartAttachmentsEventsAction;
import com.norvonex.jira.attachcategory.globalsetting.GlobalSettingsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fires Jira issue events for changes of categorised attachments. An administrator chooses on the events page
 * (SmartAttachmentsEventsAction) which Jira event type each change fires; a change without an event type
 * (not set or -1) fires nothing. The event parameters describe the change.
 */
@Component
public class IssueEventService {

    private static final Logger log = LoggerFactory.getLogger(IssueEventService.class);

    /**
     * Parameter keys under which listeners of the fired events find the change details.
     */
    private static final String PARAM_ATTACHMENT_ID = "attachmentId";
    private static final String PARAM_ATTACHMENT_IDS = "attachmentIds";
    private static final String PARAM_CATEGORY_ID = "categoryId";
    private static final String PARAM_SOURCE_CATEGORY_IDS = "sourceCategoryIds";
    private static final String PARAM_DOCUMENT_ID = "documentId";
    private static final String PARAM_OLD_NAME = "oldName";
    private static final String PARAM_NEW_NAME = "newName";

    /**
     * Collaborators injected by Spring; the Jira services are imported from the host application
     * through ComponentImport.
     */
    private final IssueEventManager issueEventManager;
    private final EventTypeManager eventTypeManager;
    private final IssueManager issueManager;
    private final GlobalSettingsService globalSettingsService;

    @Autowired
    public IssueEventService(@ComponentImport IssueEventManager issueEventManager,
                             @ComponentImport EventTypeManager eventTypeManager,
                             @ComponentImport IssueManager issueManager,
                             GlobalSettingsService globalSettingsService) {
        this.issueEventManager = issueEventManager;
        this.eventTypeManager = eventTypeManager;
        this.issueManager = issueManager;
        this.globalSettingsService = globalSettingsService;
    }

    /**
     * Attachments were put into a category.
     */
    public void triggerAddAttachmentsIntoCategoryEvent(long issueId,
                                                       Collection<Long> attachmentIds,
                                                       int categoryId,
                                                       ApplicationUser user) {
        // Nothing is fired for an empty batch, so listeners never see an event with no
        // attachments.
        if (attachmentIds.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // A new ArrayList decouples the event parameter from the caller's collection, whatever
        // Collection type it is.
        params.put(PARAM_ATTACHMENT_IDS, new ArrayList<>(attachmentIds));
        params.put(PARAM_CATEGORY_ID, categoryId);
        dispatchForIssueId(globalSettingsService.getAddAttachmentToCategoryEventTypeId(), issueId, params, user);
    }

    /**
     * An attachment was put into a category.
     */
    public void triggerAddAttachmentIntoCategoryEvent(Long issueId,
                                                      long attachmentId,
                                                      int categoryId,
                                                      ApplicationUser user) {
        // Wraps the single id in a one-element list, so listeners receive the same attachmentIds
        // parameter as for a batch. issueId is unboxed to long here, so it must not be null.
        triggerAddAttachmentsIntoCategoryEvent(issueId, Collections.singletonList(attachmentId), categoryId, user);
    }

    /**
     * An attachment became a revision of a document.
     */
    public void triggerAddAttachmentIntoDocumentEvent(long issueId,
                                                      long attachmentId,
                                                      int documentId,
                                                      ApplicationUser user) {
        // This trigger has no empty check, since exactly one attachment and one document are
        // passed.
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_ATTACHMENT_ID, attachmentId);
        params.put(PARAM_DOCUMENT_ID, documentId);
        dispatchForIssueId(globalSettingsService.getAddAttachmentToDocumentEventTypeId(), issueId, params, user);
    }

    /**
     * Attachments were moved into another category.
     *
     * @param categoryIdByAttachmentId the category of each attachment before the move
     * @param categoryId               the category the attachments were moved into
     */
    public void triggerAttachmentMovedEvent(Issue issue,
                                            Collection<Long> attachmentIds,
                                            Map<Long, Integer> categoryIdByAttachmentId,
                                            int categoryId,
                                            ApplicationUser user) {
        if (attachmentIds.isEmpty()) {
            return;
        }
        // Only the moved ids are copied from the per-attachment map, and an id missing there maps
        // to null; for example, ids [1, 2] with {1=3} give {1=3, 2=null}.
        Map<Long, Integer> sourceCategoryIds = new HashMap<>();
        for (Long attachmentId : attachmentIds) {
            sourceCategoryIds.put(attachmentId, categoryIdByAttachmentId.get(attachmentId));
        }
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_ATTACHMENT_IDS, new ArrayList<>(attachmentIds));
        params.put(PARAM_SOURCE_CATEGORY_IDS, sourceCategoryIds);
        params.put(PARAM_CATEGORY_ID, categoryId);
        // The caller already holds the Issue, so no lookup or null check is made here.
        dispatchForIssue(globalSettingsService.getAttachmentMovedEventTypeId(), issue, params, user);
    }

    /**
     * An attachment was renamed.
     */
    public void triggerAttachmentRenamedEvent(Long issueId, long attachmentId, String oldName, String newName,
                                              ApplicationUser user) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_ATTACHMENT_ID, attachmentId);
        params.put(PARAM_OLD_NAME, oldName);
        params.put(PARAM_NEW_NAME, newName);
        // As in the single-attachment category trigger, issueId is unboxed to long and must not be
        // null.
        dispatchForIssueId(globalSettingsService.getAttachmentRenamedEventTypeId(), issueId, params, user);
    }

    /**
     * Makes, without firing it, the "Issue Commented" event of a comment the author added to the issue:
     * it tells who is notified of a comment (notification scheme) and is the context of the notification mail.
     *
     * @param issueId the issue commented on
     * @param author  the author of the comment
     * @return the event
     */
    public IssueEvent createIssueEventCommented(Long issueId, ApplicationUser author) {
        // Uses empty parameters and the built-in commented event type; nothing is dispatched here.
        Issue issue = issueManager.getIssueObject(issueId);
        return new IssueEvent(issue, new HashMap<>(), author, EventType.ISSUE_COMMENTED_ID);
    }

    private void dispatchForIssueId(Optional<Long> eventTypeIdOptional,
                                    long issueId,
                                    Map<String, Object> params,
                                    ApplicationUser user) {
        // The configuration is checked first, so the issue is not loaded when no event would fire.
        Optional<Long> eventTypeId = getEventTypeId(eventTypeIdOptional);
        if (!eventTypeId.isPresent()) {
            return;
        }
        Issue issue = issueManager.getIssueObject(issueId);
        // IssueManager returns null for an unknown id; the event is dropped with a warning and the
        // change itself goes on.
        if (issue == null) {
            log.warn("Issue {} not found, event type {} not fired", issueId, eventTypeId.get());
            return;
        }
        fire(eventTypeId.get(), issue, params, user);
    }

    private void dispatchForIssue(Optional<Long> eventTypeIdOptional,
                                  Issue issue,
                                  Map<String, Object> params,
                                  ApplicationUser user) {
        // A missing configuration skips firing without touching the issue; fire calls
        // issue.getKey(), so issue must not be null.
        getEventTypeId(eventTypeIdOptional).ifPresent(eventTypeId -> fire(eventTypeId, issue, params, user));
    }

    private Optional<Long> getEventTypeId(Optional<Long> eventTypeIdOptional) {
        // The cheap comparison with EVENT_NOT_SET runs before the event type lookup. As a result,
        // only configured ids are checked, and only a configured type that was deleted gets a
        // warning.
        return eventTypeIdOptional
                .filter(eventTypeId -> !SmartAttachmentsEventsAction.EVENT_NOT_SET.equals(eventTypeId))
                .filter(eventTypeId -> {
                    boolean exists = eventTypeManager.isEventTypeExists(eventTypeId);
                    if (!exists) {
                        log.warn("Configured event type {} does not exist any more, no event fired", eventTypeId);
                    }
                    return exists;
                });
    }

    private void fire(Long eventTypeId, Issue issue, Map<String, Object> params, ApplicationUser user) {
        // The debug log includes the full parameter map, such as attachment ids or old and new
        // names.
        log.debug("Fire event type {} for issue {} with {}", eventTypeId, issue.getKey(), params);
        // The final true asks Jira to send notification mail for the event as well.
        issueEventManager.dispatchEvent(eventTypeId, issue, params, user, true);
    }
}
