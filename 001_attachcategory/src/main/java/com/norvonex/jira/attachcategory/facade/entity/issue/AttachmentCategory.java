/*
 * One attachment category: its id, name, default flag, documents, attachments with an optional
 * overall view, and temporary attachments.
 */
package com.norvonex.jira.attachcategory.facade.entity.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.List;

public interface AttachmentCategory {

    int getId();

    String getName();

    boolean isDefault();

    List<Document> getDocuments();

    List<Attachment> getAttachments(boolean overall);

    List<TempAttachment> getTempAttachments();
}
