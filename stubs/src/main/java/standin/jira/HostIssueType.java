/*
 * One class serves as both issue type and status, compared by id; names are never translated,
 * unlike Jira.
 */
package standin.jira;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;

/* An issue type or a status of the Jira stand-in: an id and a name. */
public class HostIssueType implements IssueType, Status {
    private final String id;
    private final String name;

    public HostIssueType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameTranslation() {
        return name;
    }

    public String getIconUrl() {
        return "/images/icons/issuetypes/" + name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "") + ".png";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostIssueType && ((HostIssueType) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
