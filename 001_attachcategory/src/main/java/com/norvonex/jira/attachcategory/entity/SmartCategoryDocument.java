/*
 * Holds one document's revisions as a LinkedList whose last element is treated as the current
 * version. It also keeps a cached id collection for membership checks and the temp attachment
 * names taken from the SmartDocument.
 */
package com.norvonex.jira.attachcategory.entity;

import com.atlassian.jira.issue.attachment.Attachment;
import com.norvonex.jira.attachcategory.document.SmartDocument;
import com.norvonex.jira.attachcategory.util.AttachmentUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class SmartCategoryDocument {
    private Integer documentId;
    private String viewName;
    private Collection<Long> attachmentIds;
    private LinkedList<Attachment> attachments;
    private List<String> tmpAttachmentNames;

    /**
     * Keeps the given collection's iteration order, so callers must pass revisions oldest first
     * for getLastAttachment to return the current one.
     */
    public SmartCategoryDocument(SmartDocument smartDocument, Collection<Attachment> attachments) {
        this.documentId = smartDocument.getDocumentId();
        this.viewName = smartDocument.getViewName();
        this.tmpAttachmentNames = smartDocument.getAttachmentTmpNames();

        setAttachments(attachments);
    }

    /**
     * Recomputes the ids from the same collection so that ids and list stay in step; the List
     * overload casts to reach this one.
     */
    protected void setAttachments(Collection<Attachment> attachments) {
        this.attachmentIds = AttachmentUtil.getIdsFromAttachments(attachments);

        // need to use linked list because we need implementation of interface Deque
        this.attachments = new LinkedList<>(attachments);
    }

    public Integer getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Integer documentId) {
        this.documentId = documentId;
    }

    public String getViewName() {
        return viewName;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        setAttachments((Collection<Attachment>) attachments);
    }

    public List<String> getTmpAttachmentNames() {
        return tmpAttachmentNames;
    }

    /**
     * LinkedList.getLast throws NoSuchElementException when there are no revisions, so check
     * isLastAttachmentPresent first.
     */
    public Attachment getLastAttachment() {
        return attachments.getLast();
    }

    public Collection<Long> getAttachmentIds() {
        return attachmentIds;
    }

    public boolean isLastAttachmentPresent() {
        return !attachments.isEmpty();
    }

    public boolean isContains(Attachment attachment) {
        return isContains(attachment.getId());
    }

    private boolean isContains(long attachmentId) {
        return attachmentIds.contains(attachmentId);
    }

    /**
     * True if any given id is a revision of this document; an empty collection gives false.
     */
    public boolean isContainAttachmentIds(Collection<Long> attachmentIds) {
        return attachmentIds.stream().anyMatch(this::isContains);
    }
}
