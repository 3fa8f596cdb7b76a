package standin.jira;

import com.atlassian.jira.issue.fields.Field;

/* A system field of the Jira stand-in's issues ("reporter", "assignee", ...): an id and a name. */
public class HostField implements Field {
    private final String id;
    private final String name;

    public HostField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostField && ((HostField) other).id.equals(id);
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
