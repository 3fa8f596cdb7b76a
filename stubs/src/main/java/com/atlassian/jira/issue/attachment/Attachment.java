package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

/* Stand-in for Jira's Attachment (stubs/): a file attached to an issue. */
public interface Attachment {
    Long getId();

    String getFilename();

    String getMimetype();

    Long getFilesize();

    Timestamp getCreated();

    String getAuthorKey();

    ApplicationUser getAuthorObject();

    Issue getIssue();

    Issue getIssueObject();
}
