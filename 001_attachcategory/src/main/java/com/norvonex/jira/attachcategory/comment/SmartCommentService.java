/*
 * Contract for smart comments on issue attachments: threads of comments, edits and removals, and
 * views prepared for a user.
 */
package com.norvonex.jira.attachcategory.comment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.ServiceResult;
import com.norvonex.jira.attachcategory.comment.entity.DecoratedSmartComments;
import com.norvonex.jira.attachcategory.comment.entity.SmartComment;

import java.util.List;

public interface SmartCommentService {
    List<SmartComment> getCommentsByThread(int threadId);

    ServiceResult<SmartComment> updateComment(int commentId, String content);

    ServiceResult<SmartComment> addComment(int threadId, Issue issue, Long attachmentId, String content, ApplicationUser author);

    /**
     * Starts a thread from new content by an author and returns the decorated comments for the
     * result.
     */
    ServiceResult<DecoratedSmartComments> createThread(Long issueId, Long attachmentId, String content, ApplicationUser author);

    /**
     * Starts a thread that points at an existing Jira comment by id and returns nothing.
     */
    void createThread(Long issueId, Long attachmentId, Long jiraCommentId);

    boolean removeComment(int commentId);

    boolean deleteThread(Issue issue, int threadId);

    ServiceResult<DecoratedSmartComments> createDecoratedComments(ApplicationUser user, Issue issue, Long attachmentId);

    List<Long> getAttachmentIdsWithSmartComment(Long issueId);
}
