package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/* Stand-in for Jira's CommentManager (stubs/). */
public interface CommentManager {
    List<Comment> getComments(Issue issue);

    Comment getCommentById(Long commentId);

    MutableComment getMutableComment(Long commentId);

    Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);

    void update(Comment comment, boolean dispatchEvent);

    void delete(Comment comment);
}
