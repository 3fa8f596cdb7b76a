/*
 * Stores, reads and deletes smart comment rows through Active Objects, building each insert or
 * where clause from the column names kept on the entity interface. Rows are found by their own ID,
 * attachment, issue, thread (the CONVERSATION column) or linked Jira comment. Updates load the row
 * first and save it back, while deletes run directly as SQL without loading anything.
 */
package com.norvonex.jira.attachcategory.comment.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartComment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSmartCommentDAO implements SmartCommentDAO {

    private ActiveObjects ao;

    @Autowired
    public DefaultSmartCommentDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public AOSmartComment createComment(int threadId, long issueId, long attachId, String userKey,
                                        long time, String content) {
        // Author, times and content are set and the Jira comment ID stays null; both time columns
        // get the same value, so an unedited comment has equal create and update times.
        AOSmartComment smartComment = ao.create(AOSmartComment.class,
                new DBParam(AOSmartComment.THREAD_ID, threadId),
                new DBParam(AOSmartComment.ISSUE_ID, issueId),
                new DBParam(AOSmartComment.ATTACHMENT_ID, attachId),
                new DBParam(AOSmartComment.AUTHOR_KEY, userKey),
                new DBParam(AOSmartComment.CREATE_TIME, time),
                new DBParam(AOSmartComment.UPDATE_TIME, time),
                new DBParam(AOSmartComment.CONTENT, content));
        // The row is read back by its new ID and that loaded entity is returned instead of the one
        // from create.
        return ao.get(AOSmartComment.class, smartComment.getID());
    }

    @Override
    public AOSmartComment createComment(int threadId, long issueId, long attachId, long jiraCommentId) {
        // A row tied to a Jira comment instead, leaving author, times and content null.
        AOSmartComment smartComment = ao.create(AOSmartComment.class,
                new DBParam(AOSmartComment.THREAD_ID, threadId),
                new DBParam(AOSmartComment.ISSUE_ID, issueId),
                new DBParam(AOSmartComment.ATTACHMENT_ID, attachId),
                new DBParam(AOSmartComment.JIRA_COMMENT_ID, jiraCommentId));
        return ao.get(AOSmartComment.class, smartComment.getID());
    }

    @Override
    public Optional<AOSmartComment> updateComment(int commentId, String content) {
        // An unknown ID yields an empty Optional and nothing is written.
        return getComment(commentId)
                .map(aoSmartComment -> {
                    // Update time becomes the current epoch milliseconds; create time is left
                    // unchanged.
                    aoSmartComment.setUpdateTime(new Date().getTime());
                    aoSmartComment.setContent(content);
                    aoSmartComment.save();
                    return aoSmartComment;
                });
    }

    @Override
    public void removeComment(int commentId) {
        // A delete that matches no row removes nothing and raises no error.
        ao.deleteWithSQL(AOSmartComment.class, "ID = ?", commentId);
    }

    @Override
    public void removeByJiraComment(long jiraCommentId) {
        ao.deleteWithSQL(AOSmartComment.class, "JIRA_COMMENT_ID = ?", jiraCommentId);
    }

    @Override
    public Optional<AOSmartComment> getComment(int commentId) {
        AOSmartComment[] searchResults = ao.find(AOSmartComment.class,
                Query.select().where("ID = ?", commentId));
        // ID is the primary key, so at most one row matches.
        return searchResults.length > 0 ? Optional.of(searchResults[0]) : Optional.empty();
    }

    @Override
    public List<AOSmartComment> getComments(long attachId) {
        Query query = Query.select().where("ATTACHMENT_ID = ?", attachId);
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList(ao.find(AOSmartComment.class, query));
    }

    @Override
    public List<AOSmartComment> getComments(List<Long> attachmentIds) {

        // One query per attachment ID, concatenated in input order; an ID listed twice yields its
        // comments twice, and an empty list yields an empty result.
        return attachmentIds.stream()
                .flatMap(attachmentId -> getComments(attachmentId).stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<AOSmartComment> getCommentsByIssue(long issueId) {
        Query query = Query.select().where("ISSUE_ID = ?", issueId);
        return Arrays.asList(ao.find(AOSmartComment.class, query));
    }

    @Override
    public List<Long> getIssueAttachmentIdsWithComments(long issueId) {
        // Keeps attachment IDs in order of first appearance: comments on attachments 5, 7, 5 give
        // [5, 7].
        return getCommentsByIssue(issueId).stream()
                .map(AOSmartComment::getAttachmentId)
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public List<AOSmartComment> getCommentsByThread(int threadId) {
        // CONVERSATION is the column behind the thread ID, the value of AOSmartComment.THREAD_ID.
        Query query = Query.select().where("CONVERSATION = ?", threadId);
        return Arrays.asList(ao.find(AOSmartComment.class, query));
    }

    @Override
    public void removeAllByThread(int threadId) {
        // Removes every comment of the thread; the row in SMART_CONVERSATION is left in place.
        ao.deleteWithSQL(AOSmartComment.class, "CONVERSATION = ?", threadId);
    }
}
