package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's CommentPermissionManager (stubs/). */
public interface CommentPermissionManager {
    boolean hasEditPermission(ApplicationUser user, Comment comment);

    boolean hasEditOwnPermission(ApplicationUser user, Issue issue);

    boolean hasEditAllPermission(ApplicationUser user, Issue issue);

    boolean hasDeleteOwnPermission(ApplicationUser user, Issue issue);

    boolean hasDeleteAllPermission(ApplicationUser user, Issue issue);
}
