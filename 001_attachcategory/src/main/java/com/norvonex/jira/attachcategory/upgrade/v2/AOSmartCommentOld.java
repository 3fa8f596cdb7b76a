/*
 * Active Objects mapping of the FV_COMMENT table, whose rows SmartCommentUpgradeTask reads when it
 * moves comments into the version 2 tables. @Preload makes Active Objects load all columns with
 * each row.
 */
package com.norvonex.jira.attachcategory.upgrade.v2;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * AO entity for old comment data
 */
@Table("FV_COMMENT")
@Preload
public interface AOSmartCommentOld extends Entity {

    @Indexed
    Long getIssueId();

    void setIssueId(Long issueId);

    @Indexed
    Long getAttachmentId();

    void setAttachmentId(Long attachmentId);

    @Indexed
    int getThreadId();

    void setThreadId(int threadId);

    /**
     * When this is set, the version 2 task copies only this ID and ignores the row's author, times
     * and content.
     */
    @Nullable
    @Indexed
    Long getJiraCommentId();

    void setJiraCommentId(Long commentId);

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
