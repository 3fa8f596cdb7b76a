/*
 * Maps an Active Objects entity onto the ATTACHMENT table, linking an attachment id to its issue,
 * its project and an integer category, with the issue, category and attachment columns indexed.
 * The string constants give the column names, and ALL joins ID and the four columns with ", ".
 */
package com.norvonex.jira.attachcategory.attachment.entity;

import com.google.common.base.Joiner;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("ATTACHMENT")
public interface AOAttachment extends Entity
{
    String PROJECT_ID = "PROJECT_ID";
    String ISSUE_ID = "ISSUE_ID";
    String CATEGORY_ID = "CATEGORY_ID";
    String ATTACHMENT_ID = "ATTACHMENT_ID";

    String ALL = Joiner.on(", ").join("ID", PROJECT_ID, ISSUE_ID, CATEGORY_ID, ATTACHMENT_ID);

    Long getProjectId();

    void setProjectId(long projectId);

    @Indexed
    Long getIssueId();

    void setIssueId(long issueId);

    @Indexed
    int getCategoryId();

    void setCategoryId(int categoryId);

    @Indexed
    Long getAttachmentId();

    void setAttachmentId(long attachmentId);
}
