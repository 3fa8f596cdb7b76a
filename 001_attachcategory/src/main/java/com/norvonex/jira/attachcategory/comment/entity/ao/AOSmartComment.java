/*
 * Maps one row of the SMART_COMMENT table and supplies the column-name constants the DAO uses for
 * inserts and where clauses. The DAO fills either the author key, times and content, or the Jira
 * comment ID, and all of these columns are nullable.
 */
package com.norvonex.jira.attachcategory.comment.entity.ao;

import javax.annotation.Nullable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SMART_COMMENT")
public interface AOSmartComment extends Entity {
    String ISSUE_ID = "ISSUE_ID";
    String ATTACHMENT_ID = "ATTACHMENT_ID";
    String THREAD_ID = "CONVERSATION";
    String AUTHOR_KEY = "AUTHOR_KEY";
    String JIRA_COMMENT_ID = "JIRA_COMMENT_ID";
    String CREATE_TIME = "CREATE_TIME";
    String UPDATE_TIME = "UPDATE_TIME";
    String CONTENT = "CONTENT";

    @Indexed
    Long getIssueId();

    void setIssueId(Long issueId);

    @Indexed
    Long getAttachmentId();

    void setAttachmentId(Long attachmentId);

    @Indexed
    @Accessor(THREAD_ID)
    int getThreadId();

    @Mutator(THREAD_ID)
    void setThreadId(int threadId);

    @Nullable
    @Indexed
    Long getJiraCommentId();

    void setJiraCommentId(Long jiraCommentId);

    @Nullable
    String getAuthorKey();

    void setAuthorKey(String authorKey);

    @Nullable
    Long getCreateTime();

    void setCreateTime(Long createTime);

    @Nullable
    Long getUpdateTime();

    void setUpdateTime(Long updateTime);

    @Nullable
    @StringLength(StringLength.UNLIMITED)
    String getContent();

    void setContent(String content);
}
