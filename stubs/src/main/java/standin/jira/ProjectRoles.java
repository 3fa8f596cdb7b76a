/*
 * Rebuilds the role list from the projects' member maps on each lookup.
 */
package standin.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/* Project roles of the Jira stand-in: the role names used in the projects (seed "roles"), in the order first met over the
   projects by id; a role's id is 10000 + its index in that list, so ids stay stable as roles are added. Members come from
   HostProject.getRoleMembers(). */
public class ProjectRoles implements ProjectRoleManager {
    private final Projects projects;
    private final List<HostProjectRole> roles = new ArrayList<>();

    public ProjectRoles(Projects projects) {
        this.projects = projects;
    }

    private synchronized List<HostProjectRole> roles() {
        for (HostProject project : projects.getProjects()) {
            for (String name : project.getRoleMembers().keySet()) {
                // A role exists only while some project names it; Jira defines roles apart from
                // members.
                if (roles.stream().noneMatch(role -> role.getName().equals(name))) {
                    roles.add(new HostProjectRole(10000L + roles.size(), name));
                }
            }
        }
        return new ArrayList<>(roles);
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        for (HostProjectRole role : roles()) {
            if (role.getId().equals(id)) {
                return role;
            }
        }
        return null;
    }

    @Override
    public ProjectRole getProjectRole(String name) {
        for (HostProjectRole role : roles()) {
            if (role.getName().equalsIgnoreCase(name)) {
                return role;
            }
        }
        return null;
    }

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<ProjectRole>(roles());
    }

    @Override
    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        List<ProjectRole> userRoles = new ArrayList<>();
        for (HostProjectRole role : roles()) {
            if (isUserInProjectRole(user, role, project)) {
                userRoles.add(role);
            }
        }
        return userRoles;
    }

    @Override
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
        HostProject hostProject = project == null ? null : projects.getProject(project.getId());
        if (user == null || projectRole == null || hostProject == null) {
            return false;
        }
        // Only direct user keys count; Jira also counts members of groups in the role.
        Set<String> members = hostProject.getRoleMembers().get(projectRole.getName());
        return members != null && members.contains(user.getKey());
    }
}
