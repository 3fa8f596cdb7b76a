/*
 * Carries four ids tying an attachment to its issue, a category and a smart attachment record.
 * Instances are made through the Lombok-generated builder on the package-private constructor, and
 * the class exposes only getters.
 */
package com.norvonex.jira.attachcategory.entity;

import lombok.Builder;

public class AttachmentInfo {

    long issueId;
    int smartAttachmentId;
    int categoryId;
    long attachmentId;

    @Builder
    AttachmentInfo(long issueId, int smartAttachmentId, int categoryId, long attachmentId) {
        this.issueId = issueId;
        this.smartAttachmentId = smartAttachmentId;
        this.categoryId = categoryId;
        this.attachmentId = attachmentId;
    }

    public long getIssueId() {
        return this.issueId;
    }

    public int getSmartAttachmentId() {
        return this.smartAttachmentId;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public long getAttachmentId() {
        return this.attachmentId;
    }
}
