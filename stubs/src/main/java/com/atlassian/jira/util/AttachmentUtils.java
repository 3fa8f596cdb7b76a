package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;

import java.io.File;

/* Stand-in for Jira's AttachmentUtils (stubs/): where an attachment's file lies under the Jira home folder:
   <home>/data/attachments/<project key>/<issue key>/<attachment id>. */
public final class AttachmentUtils {
    private AttachmentUtils() {
    }

    public static File getAttachmentFile(Attachment attachment) {
        Issue issue = attachment.getIssue();
        File home = new File(ComponentAccessor.getComponent(JiraHome.class).getHomePath());
        File issueDirectory = new File(new File(new File(new File(home, "data"), "attachments"), issue.getProjectObject().getKey()), issue.getKey());
        return new File(issueDirectory, String.valueOf(attachment.getId()));
    }
}
