/*
 * Maps an Active Objects entity onto the ATTACHMENT_TMP table, holding an issue id, a category, a
 * parent attachment id, a user name and an attachment name. Each getter is bound to its column by
 * an explicit @Accessor. The category is the only column this interface can change, through its
 * @Mutator. ALL joins ID and the five column names with ", ".
 */
package com.norvonex.jira.attachcategory.attachment.entity;

import com.google.common.base.Joiner;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("ATTACHMENT_TMP")
public interface AOTempAttachment extends Entity
{
    String ISSUE_ID = "ISSUE_ID";
    String CATEGORY_ID = "CATEGORY_ID";
    String PARENT_ID = "PARENT_ID";
    String USER_NAME = "USER_NAME";
    String ATTACHMENT_NAME = "ATTACHMENT_NAME";
    String ALL = Joiner.on(", ").join("ID", ISSUE_ID, CATEGORY_ID, PARENT_ID, USER_NAME, ATTACHMENT_NAME);

    @Indexed
    @Accessor("ISSUE_ID")
    Long getIssueId();

    @Indexed
    @Accessor("CATEGORY_ID")
    int getCategoryId();

    @Mutator("CATEGORY_ID")
    void setCategoryId(int categoryId);

    @Accessor("USER_NAME")
    String getUserName();

    @Accessor("ATTACHMENT_NAME")
    String getAttachmentName();

    /**
     * Bound to PARENT_ID explicitly, because the getter's own name does not match that column.
     */
    @Accessor("PARENT_ID")
    Long getParentAttachmentId();
}
