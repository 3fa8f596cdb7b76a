package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.util.Date;
import java.util.Map;

/* Stand-in for Jira's CreateAttachmentParamsBean (stubs/): what a new attachment is made of. */
public class CreateAttachmentParamsBean {
    private final File file;
    private final String filename;
    private final String contentType;
    private final ApplicationUser author;
    private final Issue issue;
    private final Boolean zip;
    private final Boolean thumbnailable;
    private final Map<String, Object> attachmentProperties;
    private final Date createdTime;
    private final Boolean copySourceFile;

    public CreateAttachmentParamsBean(File file, String filename, String contentType, ApplicationUser author, Issue issue, Boolean zip,
                                      Boolean thumbnailable, Map<String, Object> attachmentProperties, Date createdTime, Boolean copySourceFile) {
        this.file = file;
        this.filename = filename;
        this.contentType = contentType;
        this.author = author;
        this.issue = issue;
        this.zip = zip;
        this.thumbnailable = thumbnailable;
        this.attachmentProperties = attachmentProperties;
        this.createdTime = createdTime;
        this.copySourceFile = copySourceFile;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public ApplicationUser getAuthor() {
        return author;
    }

    public Issue getIssue() {
        return issue;
    }

    public Boolean getZip() {
        return zip;
    }

    public Boolean getThumbnailable() {
        return thumbnailable;
    }

    public Map<String, Object> getAttachmentProperties() {
        return attachmentProperties;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Boolean getCopySourceFile() {
        return copySourceFile;
    }
}
