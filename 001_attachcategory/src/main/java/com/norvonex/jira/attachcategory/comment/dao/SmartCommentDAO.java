/*
 * Declares the persistence operations for smart comments, looked up by comment ID, attachment,
 * issue, thread or linked Jira comment.
 */
package com.norvonex.jira.attachcategory.comment.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartComment;

import java.util.List;
import java.util.Optional;

@Transactional
public interface SmartCommentDAO {

    AOSmartComment createComment(int threadId, long issueId, long attachId, String userKey,
                                 long time, String content);

    /**
     * Variant for a row tied to a Jira comment, carrying no author, time or content.
     */
    AOSmartComment createComment(int threadId, long issueId, long attachId, long jiraCommentId);

    /**
     * Returns empty when no comment has the given ID.
     */
    Optional<AOSmartComment> updateComment(int commentId, String content);

    void removeComment(int commentId);

    void removeByJiraComment(long jiraCommentId);

    Optional<AOSmartComment> getComment(int commentId);

    List<AOSmartComment> getComments(long attachId);

    List<AOSmartComment> getComments(List<Long> attachmentIds);

    List<AOSmartComment> getCommentsByIssue(long issueId);

    List<Long> getIssueAttachmentIdsWithComments(long issueId);

    List<AOSmartComment> getCommentsByThread(int threadId);

    void removeAllByThread(int threadId);
}
