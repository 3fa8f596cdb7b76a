/*
 * Holds one comment as shown to a reader: IDs copied from the stored entity, author profile and
 * avatar URL, raw and display times, raw and rendered content, and edit and delete permissions.
 * Instances come only from newBuilder, whose inner Builder writes straight into the outer object's
 * fields and returns that same object from build. Equality and hash code depend only on the four
 * IDs.
 */
package com.norvonex.jira.attachcategory.comment.entity;

import com.atlassian.streams.api.UserProfile;
import com.norvonex.jira.attachcategory.comment.entity.ao.AOSmartComment;

public class SmartComment {

    private int id;
    private Long issueId;
    private Long attachmentId;
    private int threadId;
    private UserProfile author;
    private String authorAvatarUrl;
    private Long createTime;
    private Long updateTime;
    private String time;
    private String timeTitle;
    private String content;
    private String renderedContent;
    private Boolean canEdit;
    private Boolean canDelete;

    /**
     * Private, so newBuilder is the only way to get an instance.
     */
    private SmartComment() {
    }

    public int getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    public int getThreadId() {
        return threadId;
    }

    public UserProfile getAuthor() {
        return author;
    }

    public String getAuthorAvatarUrl() {
        return authorAvatarUrl;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public String getTime() {
        return time;
    }

    public String getTimeTitle() {
        return timeTitle;
    }

    public String getContent() {
        return content;
    }

    public String getRenderedContent() {
        return renderedContent;
    }

    /**
     * The only setter on the built object, so rendered content can still be replaced after build.
     */
    public void setRenderedContent(String renderedContent) {
        this.renderedContent = renderedContent;
    }

    public Boolean getCanEdit() {
        return canEdit;
    }

    public Boolean getCanDelete() {
        return canDelete;
    }

    public static Builder newBuilder() {
        // Creates the comment first and attaches a Builder to it, because Builder is an inner
        // class bound to that instance.
        return new SmartComment().new Builder();
    }

    public class Builder {

        private Builder() {
        }

        /**
         * Call this before equals or hashCode, since both dereference issueId and attachmentId.
         */
        public Builder setIds(AOSmartComment aoSmartComment) {
            id = aoSmartComment.getID();
            issueId = aoSmartComment.getIssueId();
            attachmentId = aoSmartComment.getAttachmentId();
            threadId = aoSmartComment.getThreadId();

            return this;
        }

        public Builder setAuthor(UserProfile author) {
            SmartComment.this.author = author;
            return this;
        }

        public Builder setAuthorAvatarUrl(String authorAvatarUrl) {
            SmartComment.this.authorAvatarUrl = authorAvatarUrl;
            return this;
        }

        public Builder setCreateTime(Long createTime) {
            SmartComment.this.createTime = createTime;
            return this;
        }

        public Builder setUpdateTime(Long updateTime) {
            SmartComment.this.updateTime = updateTime;
            return this;
        }

        public Builder setTime(String time) {
            SmartComment.this.time = time;
            return this;
        }

        public Builder setTimeTitle(String timeTitle) {
            SmartComment.this.timeTitle = timeTitle;
            return this;
        }

        public Builder setContent(String content) {
            SmartComment.this.content = content;
            return this;
        }

        public Builder setRenderedContent(String renderedContent) {
            SmartComment.this.renderedContent = renderedContent;
            return this;
        }

        public Builder setCanEdit(Boolean canEdit) {
            SmartComment.this.canEdit = canEdit;
            return this;
        }

        public Builder setCanDelete(Boolean canDelete) {
            SmartComment.this.canDelete = canDelete;
            return this;
        }

        /**
         * No copy is made: calling build twice returns the same object, and later builder setters
         * change the comment already built.
         */
        public SmartComment build() {
            return SmartComment.this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SmartComment that = (SmartComment) o;

        // Author, times, content and flags are ignored, so two views of the same stored comment
        // compare equal.
        if (id != that.id) return false;
        if (threadId != that.threadId) return false;
        if (!issueId.equals(that.issueId)) return false;
        if (!attachmentId.equals(that.attachmentId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: id 1, issueId 10, attachmentId 20, threadId 3 gives 31*1+10=41, then
        // 31*41+20=1291, then 31*1291+3=40024.
        int result = id;
        result = 31 * result + issueId.hashCode();
        result = 31 * result + attachmentId.hashCode();
        result = 31 * result + threadId;

        return result;
    }
}
