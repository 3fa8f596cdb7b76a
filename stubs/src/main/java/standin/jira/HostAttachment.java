package standin.jira;

import com.atlassian.jira.issue.attachment.Attachment;

import java.sql.Timestamp;

/* An attachment of the Jira stand-in: one stored file of an issue. Immutable; a rename stores a new one under the same id. */
public class HostAttachment implements Attachment {
    private final Long id;
    private final Long issueId;
    private final String filename;
    private final String mimetype;
    private final Long filesize;
    private final Timestamp created;
    private final String authorKey;
    private final Issues issues;
    private final Users users;

    HostAttachment(Long id, Long issueId, String filename, String mimetype, Long filesize, Timestamp created, String authorKey,
                   Issues issues, Users users) {
        this.id = id;
        this.issueId = issueId;
        this.filename = filename;
        this.mimetype = mimetype;
        this.filesize = filesize;
        this.created = created;
        this.authorKey = authorKey;
        this.issues = issues;
        this.users = users;
    }

    HostAttachment withFilename(String newFilename) {
        return new HostAttachment(id, issueId, newFilename, mimetype, filesize, created, authorKey, issues, users);
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimetype;
    }

    public Long getFilesize() {
        return filesize;
    }

    public Timestamp getCreated() {
        return created;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public HostUser getAuthorObject() {
        return users.getUserByKey(authorKey);
    }

    public HostIssue getIssue() {
        return issues.getIssueObject(issueId);
    }

    public HostIssue getIssueObject() {
        return getIssue();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostAttachment && ((HostAttachment) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return filename;
    }
}
