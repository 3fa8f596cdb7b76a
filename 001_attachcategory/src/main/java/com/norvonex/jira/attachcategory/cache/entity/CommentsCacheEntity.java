package com.norvonex.jira.attachcategory.cache.entity;

/**
 * Pairs an attachment reference, kept as text, with a comment body and a creation time in
 * milliseconds. Both data constructors stamp the current time. The long overload converts the id
 * with String.valueOf, so id 42 and the string "42" give the same attachment value.
 * AttachmentsCache uses the comment text in its key.
 */
public class CommentsCacheEntity {
    private String attachment;
    private String comment;
    private Long date;

    public CommentsCacheEntity() {
    }

    public CommentsCacheEntity(String attachment, String comment) {
        this.attachment = attachment;
        this.comment = comment;
        this.date = System.currentTimeMillis();
    }

    public CommentsCacheEntity(long attachmentId, String comment) {
        this.attachment = String.valueOf(attachmentId);
        this.comment = comment;
        this.date = System.currentTimeMillis();
    }

    public String getAttachment() {
        return attachment;
    }

    public String getComment() {
        return comment;
    }

    public Long getDate() {
        return date;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
