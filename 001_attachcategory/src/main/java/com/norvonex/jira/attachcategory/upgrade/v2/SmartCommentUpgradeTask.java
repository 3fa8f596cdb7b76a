/*
 * Moves smart comments from the FV_COMMENT table into the version 2 comment and thread entities
 * when the stored model is older than 2. upgrade first migrates the schema for the old and new
 * entities and collects the distinct old thread IDs. For each one it creates a new thread and
 * copies that thread's comments into it. A destructive migration to the full list of current
 * entities runs last, after all copying, and that list leaves out AOSmartCommentOld.
 */
package com.norvonex.jira.attachcategory.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.jira.attachcategory.ao.entity.Notifications;
import com.norvonex.jira.attachcategory.ao.entity.UserSettings;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartComment;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartCommentThread;
import com.norvonex.jira.attachcategory.globalsetting.entity.AOGlobalSetting;
import com.norvonex.jira.attachcategory.project.entity.ProjectCategory;
import com.norvonex.jira.attachcategory.upgrade.v3.IssueAttachmentsVersions;
import com.norvonex.jira.attachcategory.upgrade.v4.IssueAttachments;

import java.util.LinkedHashSet;
import java.util.Set;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade task for smart comments
 */
public class SmartCommentUpgradeTask implements ActiveObjectsUpgradeTask {

    /**
     * Columns fetched when old comments are streamed in migrateDataFromOldTableToNew; every getter
     * used in createNewCommentByOldComment reads one of these columns.
     */
    private static final String AO_COMMENT_FIELDS = "ID, ISSUE_ID, ATTACHMENT_ID, THREAD_ID, JIRA_COMMENT_ID, AUTHOR_KEY, CREATE_TIME, UPDATE_TIME, CONTENT";
    private static final Logger log = LoggerFactory.getLogger(SmartCommentUpgradeTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // The whole migration is skipped when the stored version is already 2 or newer.
        if (currentVersion.isOlderThan(getModelVersion())) {
            log.info("Active Objects upgrade task(SmartCommentUpgradeTask) for Smart Attachments has started.");
            ao.migrate(AOSmartComment.class, AOSmartCommentOld.class, AOSmartCommentThread.class);
            Set<Integer> threadIds = getThreadIdsFromOldComments(ao);
            migrateDataFromOldTableToNew(threadIds, ao);
            ao.migrateDestructively(
                    ProjectCategory.class, IssueAttachments.class, IssueAttachmentsVersions.class,
                    UserSettings.class, AOGlobalSetting.class, Notifications.class,
                    AOSmartComment.class, AOSmartCommentThread.class);
            log.info("Active Objects upgrade task(SmartCommentUpgradeTask) for Smart Attachments finished successfully!");
        }
    }

    /**
     * Returns each distinct old thread ID once, in the order its first comment appears by
     * ascending comment ID; rows with thread IDs 5, 5, 9, 5 give [5, 9].
     */
    private Set<Integer> getThreadIdsFromOldComments(ActiveObjects ao) {
        Set<Integer> threadIds = new LinkedHashSet<>();
        Query query = Query.select().order("ID");
        ao.stream(AOSmartCommentOld.class, query, row -> threadIds.add(row.getThreadId()));
        return threadIds;
    }

    private void migrateDataFromOldTableToNew(Set<Integer> oldThreadIds, ActiveObjects ao) {
        for (Integer oldThreadId : oldThreadIds) {
            // One new thread is created per old thread ID, so comments that shared an old thread
            // still share one thread: all rows with THREAD_ID 5 get the same new generated ID.
            int newThreadId = createNewThreadId(ao);
            Query query = Query
                    .select(AO_COMMENT_FIELDS)
                    .where("THREAD_ID = ?", oldThreadId);
            ao.stream(AOSmartCommentOld.class, query, row -> createNewCommentByOldComment(ao, row, newThreadId));
        }
    }

    private int createNewThreadId(ActiveObjects ao) {
        AOSmartCommentThread newThread = ao.create(AOSmartCommentThread.class);
        newThread.save();
        return newThread.getID();
    }

    /**
     * Comments linked to a Jira comment keep only that ID, while the others have their author,
     * timestamps and content copied. Issue and attachment IDs are copied in both cases, and the
     * old thread ID is replaced by newThreadId.
     */
    private void createNewCommentByOldComment(ActiveObjects ao, AOSmartCommentOld oldComment, int newThreadId) {
        AOSmartComment newComment = ao.create(AOSmartComment.class);
        newComment.setIssueId(oldComment.getIssueId());
        newComment.setAttachmentId(oldComment.getAttachmentId());
        newComment.setThreadId(newThreadId);
        Long jiraCommentId = oldComment.getJiraCommentId();
        if (jiraCommentId == null) {
            newComment.setAuthorKey(oldComment.getAuthorKey());
            newComment.setCreateTime(oldComment.getCreateTime());
            newComment.setUpdateTime(oldComment.getUpdateTime());
            newComment.setContent(oldComment.getContent());
        } else {
            newComment.setJiraCommentId(jiraCommentId);
        }
        newComment.save();
    }
}
