package standin.jira;

import com.atlassian.jira.avatar.Avatar;

/* An avatar of the stand-in: a user's default avatar (owner = user key) or the anonymous one (no owner), a PNG image. */
public class HostAvatar implements Avatar {
    private final Long id;
    private final String owner;
    private final String fileName;

    HostAvatar(Long id, String owner, String fileName) {
        this.id = id;
        this.owner = owner;
        this.fileName = fileName;
    }

    public Long getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getContentType() {
        return "image/png";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostAvatar && ((HostAvatar) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "avatar " + id + (owner == null ? " (anonymous)" : " of " + owner);
    }
}
