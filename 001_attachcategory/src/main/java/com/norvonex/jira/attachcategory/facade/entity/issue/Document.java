/*
 * A numbered, named document that groups a list of issue attachments.
 */
package com.norvonex.jira.attachcategory.facade.entity.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.List;

public interface Document {

    int getId();

    String getName();

    List<Attachment> getAttachments();
}
