/*
 * Holds short-lived hand-offs as JSON strings in three Atlassian caches. The first holds pending
 * categorized attachments, keyed by project id and issue summary. The second holds
 * comment-to-attachment links, keyed by issue key and comment text. The third holds one indexing
 * status entry. addAttachments and addComment first sweep entries older than TTL from both data
 * caches. getAttachments and getComment remove an entry once they read it, while
 * getAttachmentsWithoutCleanup leaves it in place.
 */
package com.norvonex.jira.attachcategory.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.cache.entity.AttachmentsCacheEntity;
import com.norvonex.jira.attachcategory.cache.entity.CommentsCacheEntity;
import com.norvonex.jira.attachcategory.entity.IndexingStatus;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentsCache {

    private static final String PID = "PID_";
    private static final String SUMMARY = "_SUMMARY_";
    private static final String ISSUE_KEY = "ISSUE_KEY_";
    private static final String COMMENT = "_COMMENT_";
    private static final String INDEXING_STATUS = "INDEXING_STATUS";
    /**
     * Age limit in milliseconds, compared against each entity's own date. Expired entries are only
     * swept when a new attachment or comment entry is added, never on read.
     */
    private static final long TTL = 60_000;

    private Cache<String, String> attachmentsCache;
    private Cache<String, String> commentsCache;
    private Cache<String, String> indexingCache;

    private JsonSerializer jsonSerializer;

    @Autowired
    public AttachmentsCache(@ComponentImport CacheManager cacheManager, JsonSerializer jsonSerializer) {
        // The attachments cache is named after this class, and the other two are named after
        // entity classes, so the three never share keys.
        this.attachmentsCache = cacheManager.getCache(getClass().getName(), String.class, String.class);
        this.commentsCache = cacheManager.getCache(CommentsCacheEntity.class.getName(), String.class, String.class);
        this.indexingCache = cacheManager.getCache(IndexingStatus.class.getName(), String.class, String.class);
        this.jsonSerializer = jsonSerializer;
    }

    /**
     * Falls back to a new default IndexingStatus when nothing is stored, so callers never receive
     * null here.
     */
    public IndexingStatus getIndexingStatus() {
        String rawStatus = indexingCache.get(INDEXING_STATUS);
        if (rawStatus == null) {
            return new IndexingStatus();
        } else {
            return jsonSerializer.deserialize(rawStatus, IndexingStatus.class);
        }
    }

    public void setIndexingStatus(IndexingStatus status) {
        indexingCache.put(INDEXING_STATUS, jsonSerializer.serialize(status));
    }

    /**
     * Reads and then removes the entry, so a second call for the same issue returns null. The
     * removal runs even when no entry existed. Issues in one project with the same trimmed summary
     * share one key.
     */
    public AttachmentsCacheEntity getAttachments(Issue issue) {
        String attachmentsKey = getAttachmentsKey(issue.getProjectObject().getId(), issue.getSummary());
        AttachmentsCacheEntity entity = getAttachmentsCacheEntity(attachmentsKey);
        attachmentsCache.remove(attachmentsKey);
        return entity;
    }

    /**
     * Same lookup as getAttachments but leaves the entry in place, so a later getAttachments can
     * still consume it.
     */
    public AttachmentsCacheEntity getAttachmentsWithoutCleanup(Issue issue) {
        String attachmentsKey = getAttachmentsKey(issue.getProjectObject().getId(), issue.getSummary());
        return getAttachmentsCacheEntity(attachmentsKey);
    }

    /**
     * Removes the entry only when one was found, and returns null otherwise.
     */
    public CommentsCacheEntity getComment(Issue issue, String comment) {
        String commentsKey = getCommentsKey(issue.getKey(), comment);
        String rawCommentsCacheEntity = commentsCache.get(commentsKey);
        if (rawCommentsCacheEntity == null) {
            return null;
        } else {
            CommentsCacheEntity entity = jsonSerializer.deserialize(rawCommentsCacheEntity, CommentsCacheEntity.class);
            commentsCache.remove(commentsKey);
            return entity;
        }
    }

    /**
     * Sweeps expired entries before storing. A later put for the same project and summary replaces
     * the earlier entry.
     */
    public void addAttachments(Long projectId, String summary, AttachmentsCacheEntity entity) {
        removeOldCaches();
        String key = getAttachmentsKey(projectId, summary);
        attachmentsCache.put(key, jsonSerializer.serialize(entity));
    }

    public void addComment(String issueKey, CommentsCacheEntity entity) {
        removeOldCaches();
        // The key uses the entity's own comment text, which must be non-null because it is
        // trimmed.
        String key = getCommentsKey(issueKey, entity.getComment());
        commentsCache.put(key, jsonSerializer.serialize(entity));
    }

    private AttachmentsCacheEntity getAttachmentsCacheEntity(String attachmentsKey) {
        String rawAttachmentsCache = attachmentsCache.get(attachmentsKey);
        if (rawAttachmentsCache == null) {
            return null;
        } else {
            return jsonSerializer.deserialize(rawAttachmentsCache, AttachmentsCacheEntity.class);
        }
    }

    /**
     * Walks every key in both caches and deserializes each entry to read its date. The null check
     * skips keys whose entry vanished between getKeys and get. Example: with now at 1,000,000 ms,
     * any entry dated before 940,000 is removed.
     */
    private void removeOldCaches() {
        for (String key : attachmentsCache.getKeys()) {
            String rawEntity = attachmentsCache.get(key);
            if (rawEntity == null) {
                continue;
            }
            AttachmentsCacheEntity attachmentsCacheEntity = jsonSerializer.deserialize(rawEntity, AttachmentsCacheEntity.class);
            if (attachmentsCacheEntity.getDate() < System.currentTimeMillis() - TTL) {
                attachmentsCache.remove(key);
            }
        }

        for (String key : commentsCache.getKeys()) {
            String rawEntity = commentsCache.get(key);
            if (rawEntity == null) {
                continue;
            }
            CommentsCacheEntity commentsCacheEntity = jsonSerializer.deserialize(rawEntity, CommentsCacheEntity.class);
            if (commentsCacheEntity.getDate() < System.currentTimeMillis() - TTL) {
                commentsCache.remove(key);
            }
        }
    }

    /**
     * Example: project 10000 with summary "  Fix login " gives "PID_10000_SUMMARY_Fix login".
     */
    private String getAttachmentsKey(Long projectId, String summary) {
        return PID + projectId + SUMMARY + summary.trim();
    }

    /**
     * Trims the text and turns CRLF into LF, so a comment saved with Windows line endings matches
     * the same text with plain newlines. Example: "ABC-1" and " a\r\nb " give
     * "ISSUE_KEY_ABC-1_COMMENT_a\nb".
     */
    private String getCommentsKey(String issueKey, String comment) {
        return ISSUE_KEY + issueKey + COMMENT + comment.trim().replaceAll("\\r\\n", "\n");
    }
}
