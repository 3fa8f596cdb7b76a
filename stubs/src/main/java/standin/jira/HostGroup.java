package standin.jira;

import com.atlassian.crowd.embedded.api.Group;

/* A group of the Jira stand-in. */
public class HostGroup implements Group {
    private final String name;

    public HostGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostGroup && ((HostGroup) other).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
