package standin.jira;

import com.atlassian.jira.security.roles.ProjectRole;

/* A project role of the Jira stand-in: an id and a name (the seed gives roles no description); its members are per
   project (HostProject.getRoleMembers()). */
public class HostProjectRole implements ProjectRole {
    private final Long id;
    private final String name;

    public HostProjectRole(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostProjectRole && ((HostProjectRole) other).id.equals(id);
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
