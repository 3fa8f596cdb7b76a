/*
 * Carries a list of categorized temporary attachments plus a creation time in epoch milliseconds.
 * The list constructor stamps the current time, which AttachmentsCache compares against its
 * 60-second limit. The no-arg constructor leaves both fields null until the setters fill them.
 */
package com.norvonex.jira.attachcategory.cache.entity;

import com.norvonex.jira.attachcategory.entity.CategorizedTempAttachment;

import java.util.List;

public class AttachmentsCacheEntity {
    private List<CategorizedTempAttachment> tempAttachments;
    private Long date;

    public AttachmentsCacheEntity() {
    }

    public AttachmentsCacheEntity(List<CategorizedTempAttachment> tempAttachments) {
        this.tempAttachments = tempAttachments;
        this.date = System.currentTimeMillis();
    }

    public List<CategorizedTempAttachment> getTempAttachments() {
        return tempAttachments;
    }

    public void setTempAttachments(List<CategorizedTempAttachment> tempAttachments) {
        this.tempAttachments = tempAttachments;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
