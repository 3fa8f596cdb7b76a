package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/* Stand-in for Jira's Comment (stubs/): a comment on an issue. */
public interface Comment {
    Long getId();

    Issue getIssue();

    String getBody();

    ApplicationUser getAuthorApplicationUser();

    Date getCreated();

    Date getUpdated();
}
