/*
 * Listens to Jira issue events and sends each one down one of three branches. Creation events, the
 * built-in one or any configured custom create type, hand the temp attachments cached for the
 * issue to the converter service. Update events walk the change log and pass each added
 * attachment's id and file name to two converter calls. Comment events look up a cached comment by
 * issue and body and open a smart-comment thread for it. The custom event type ids are read
 * through a cache that is filled from the global settings on the first miss.
 */
package com.norvonex.jira.attachcategory.event;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.attachment.AttachmentConverterService;
import com.norvonex.jira.attachcategory.cache.AttachmentsCache;
import com.norvonex.jira.attachcategory.cache.CustomEventTypeIdsCache;
import com.norvonex.jira.attachcategory.cache.entity.AttachmentsCacheEntity;
import com.norvonex.jira.attachcategory.cache.entity.CommentsCacheEntity;
import com.norvonex.jira.attachcategory.comment.SmartCommentService;
import com.norvonex.jira.attachcategory.event.entity.CustomIssueEventTypeIds;
import com.norvonex.jira.attachcategory.globalsetting.GlobalSettingsService;

import java.util.Collections;
import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands Jira's new attachments to their categories: on issue creation the temp attachments cached for the issue,
 * on attachments added to an issue the user's temp entries (or the documents' next revisions), and a comment made
 * for an attachment becomes that attachment's smart-comment thread.
 */
@Component
public class IssueEventListener implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(IssueEventListener.class);
    /**
     * Value of a change item's "field" column when the change is to attachments.
     */
    private static final String ATTACHMENT_FIELD = "Attachment";

    private final EventPublisher eventPublisher;
    private final AttachmentConverterService attachmentConverterService;
    private final AttachmentsCache attachmentsCache;
    private final CustomEventTypeIdsCache customEventTypeIdsCache;
    private final GlobalSettingsService globalSettingsService;
    private final SmartCommentService smartCommentService;

    @Autowired
    public IssueEventListener(@ComponentImport EventPublisher eventPublisher,
                              AttachmentConverterService attachmentConverterService,
                              AttachmentsCache attachmentsCache,
                              CustomEventTypeIdsCache customEventTypeIdsCache,
                              GlobalSettingsService globalSettingsService,
                              SmartCommentService smartCommentService) {
        this.eventPublisher = eventPublisher;
        this.attachmentConverterService = attachmentConverterService;
        this.attachmentsCache = attachmentsCache;
        this.customEventTypeIdsCache = customEventTypeIdsCache;
        this.globalSettingsService = globalSettingsService;
        this.smartCommentService = smartCommentService;
        // Registering here means events reach the listener as soon as it is built; destroy()
        // undoes this so the publisher stops calling a bean the container has discarded.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onIssueEvent(IssueEvent event) {
        Issue issue = event.getIssue();
        ApplicationUser user = event.getApplicationUser();
        Long eventTypeId = event.getEventTypeId();
        CustomIssueEventTypeIds customEventTypeIds = getCustomEventTypeIds();
        // Create is tested before update, so an id listed in both custom lists counts as create.
        // equals() on the constant also handles a null event type id.
        if (EventType.ISSUE_CREATED_ID.equals(eventTypeId) || contains(customEventTypeIds.getCreateIssueEventTypeIds(), eventTypeId)) {
            AttachmentsCacheEntity cachedAttachments = attachmentsCache.getAttachments(issue);
            // Null means nothing was cached for this issue, and the event is ignored.
            if (cachedAttachments != null) {
                attachmentConverterService.convertTempAttachmentsToJiraAttachmentIds(cachedAttachments.getTempAttachments(), issue, user);
            }
        } else if (EventType.ISSUE_UPDATED_ID.equals(eventTypeId) || contains(customEventTypeIds.getUpdateIssueEventTypeIds(), eventTypeId)) {
            convertAddedAttachments(event, issue, user);
        } else if (EventType.ISSUE_COMMENTED_ID.equals(eventTypeId) && event.getComment() != null) {
            Comment comment = event.getComment();
            // The cached entry is matched on the issue and the exact comment body text.
            CommentsCacheEntity cachedComment = attachmentsCache.getComment(issue, comment.getBody());
            if (cachedComment != null) {
                smartCommentService.createThread(issue.getId(), Long.valueOf(cachedComment.getAttachment()), comment.getId());
            }
        }
    }

    private void convertAddedAttachments(IssueEvent event, Issue issue, ApplicationUser user) {
        GenericValue changeLog = event.getChangeLog();
        // An event without a change log has nothing to convert.
        if (changeLog == null) {
            return;
        }
        try {
            // Reading the related change items can fail with GenericEntityException. It is only
            // logged, so none of this change log's attachments are converted and the event is not
            // rethrown.
            for (GenericValue changeItem : changeLog.getRelated("ChildChangeItem")) {
                String attachmentId = changeItem.getString("newvalue");
                // Items of other fields, and attachment items with a null newvalue (nothing
                // added), are skipped. For example, newvalue "10200" with newstring "report.pdf"
                // passes id 10200 and name report.pdf. A non-numeric newvalue throws
                // NumberFormatException, which is not caught.
                if (ATTACHMENT_FIELD.equals(changeItem.getString("field")) && attachmentId != null) {
                    String attachmentName = changeItem.getString("newstring");
                    // Both conversions run for every added attachment, in this order.
                    attachmentConverterService.convertTmpAttachmentNameToId(Long.parseLong(attachmentId), attachmentName, issue, user);
                    attachmentConverterService.convertTmpAttachmentNameToDocumentRevision(issue.getId(), attachmentName, Long.parseLong(attachmentId), user);
                }
            }
        } catch (GenericEntityException e) {
            log.error("Cannot read the changes of issue {}", issue.getKey(), e);
        }
    }

    private CustomIssueEventTypeIds getCustomEventTypeIds() {
        // On a cache miss, missing settings fall back to empty id lists, and that result is cached
        // too, so later events skip the settings read.
        return customEventTypeIdsCache.getCachedCustomIssueEventTypeIds().orElseGet(() -> {
            CustomIssueEventTypeIds ids = globalSettingsService.getCustomIssueEventTypeIds().orElseGet(CustomIssueEventTypeIds::empty);
            customEventTypeIdsCache.updateCachedCustomIssueEventTypeIds(ids.getCreateIssueEventTypeIds(), ids.getUpdateIssueEventTypeIds());
            return ids;
        });
    }

    private static boolean contains(List<Long> eventTypeIds, Long eventTypeId) {
        // A null list counts as empty. A null event type id matches only if the list holds null.
        return (eventTypeIds == null ? Collections.<Long>emptyList() : eventTypeIds).contains(eventTypeId);
    }
}
