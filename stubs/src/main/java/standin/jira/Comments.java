/*
 * Comments are held in a concurrent map and get ids counted from 10000. A new comment also goes
 * through Issues.updateIssue with DO_NOT_DISPATCH, so any event that follows comes from the
 * comment call alone.
 */
package standin.jira;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/* Comments of the Jira stand-in. A new comment sets the issue's updated date and, when asked, fires "Issue Commented"
   with the comment; an update asked to dispatch fires "Issue Comment Edited" (the acting user: the logged-in one). */
public class Comments implements CommentManager {
    static final Long ISSUE_COMMENT_EDITED_ID = 14L;
    private final Map<Long, HostComment> comments = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    private final Issues issues;
    private final Users users;
    private final HostEventPublisher eventPublisher;
    private final HostAuthenticationContext authenticationContext;

    public Comments(Issues issues, Users users, HostEventPublisher eventPublisher, HostAuthenticationContext authenticationContext) {
        this.issues = issues;
        this.users = users;
        this.eventPublisher = eventPublisher;
        this.authenticationContext = authenticationContext;
    }

    /* oldest first */
    @Override
    public List<Comment> getComments(Issue issue) {
        List<Comment> list = new ArrayList<>();
        for (HostComment comment : comments.values()) {
            if (comment.getIssueId().equals(issue.getId())) {
                list.add(comment.copy());
            }
        }
        list.sort(Comparator.comparing(Comment::getCreated).thenComparing(Comment::getId));
        return list;
    }

    @Override
    public HostComment getCommentById(Long commentId) {
        HostComment comment = commentId == null ? null : comments.get(commentId);
        return comment == null ? null : comment.copy();
    }

    @Override
    public HostComment getMutableComment(Long commentId) {
        return getCommentById(commentId);
    }

    @Override
    public HostComment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        HostIssue stored = issue == null ? null : issues.getIssueObject(issue.getId());
        if (stored == null) {
            throw new IllegalArgumentException("Cannot comment on an issue that does not exist");
        }
        Date now = new Date();
        HostComment comment = new HostComment(ids.getAndIncrement(), stored.getId(), author == null ? null : author.getKey(), body,
                now, now, issues, users);
        comments.put(comment.getId(), comment);
        Issue updated = issues.updateIssue(author == null ? null : author.getDirectoryUser(), stored, EventDispatchOption.DO_NOT_DISPATCH, false);
        if (dispatchEvent) {
            eventPublisher.publish(new IssueEvent(updated, author, comment.copy(), null, eventParams(), EventType.ISSUE_COMMENTED_ID, true));
        }
        return comment.copy();
    }

    @Override
    public void update(Comment comment, boolean dispatchEvent) {
        if (comment == null || comment.getId() == null) {
            throw new IllegalArgumentException("Cannot update a comment without an id");
        }
        HostComment original = getCommentById(comment.getId());
        HostComment changed = comments.computeIfPresent(comment.getId(), (id, stored) -> {
            HostComment copy = stored.copy();
            copy.setBody(comment.getBody());
            copy.setUpdated(comment.getUpdated() == null ? new Date() : comment.getUpdated());
            return copy;
        });
        if (changed == null) {
            throw new IllegalArgumentException("Comment " + comment.getId() + " does not exist");
        }
        if (dispatchEvent) {
            ApplicationUser user = authenticationContext.getLoggedInUser();
            Map<String, Object> params = eventParams();
            params.put("originalcomment", original);
            eventPublisher.publish(new IssueEvent(changed.getIssue(), user == null ? changed.getAuthorApplicationUser() : user,
                    changed.copy(), null, params, ISSUE_COMMENT_EDITED_ID, true));
        }
    }

    @Override
    public void delete(Comment comment) {
        if (comment != null && comment.getId() != null) {
            comments.remove(comment.getId());
        }
    }

    private static Map<String, Object> eventParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("eventsource", "action");
        return params;
    }
}
