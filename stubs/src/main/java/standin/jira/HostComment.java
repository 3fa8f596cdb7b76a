package standin.jira;

import com.atlassian.jira.issue.comments.MutableComment;

import java.util.Date;

/* A comment of the Jira stand-in. CommentManager hands out copies; update stores a copy's body and updated date. */
public class HostComment implements MutableComment {
    private final Long id;
    private final Long issueId;
    private final String authorKey;
    private final Date created;
    private String body;
    private Date updated;
    private final Issues issues;
    private final Users users;

    HostComment(Long id, Long issueId, String authorKey, String body, Date created, Date updated, Issues issues, Users users) {
        this.id = id;
        this.issueId = issueId;
        this.authorKey = authorKey;
        this.body = body;
        this.created = created;
        this.updated = updated;
        this.issues = issues;
        this.users = users;
    }

    HostComment copy() {
        return new HostComment(id, issueId, authorKey, body, created, updated, issues, users);
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public HostIssue getIssue() {
        return issues.getIssueObject(issueId);
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public HostUser getAuthorApplicationUser() {
        return users.getUserByKey(authorKey);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        return "comment " + id + " on issue " + issueId;
    }
}
