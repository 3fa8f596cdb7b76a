package standin.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/* The user and group pickers' searches of the Jira stand-in. Users: name, display name or e-mail contains the query
   (ignoring case; an empty query only with allowEmptyQuery), all users being active; with project ids, users who may
   browse one of those projects; then the params' filter; sorted by display name; maxResults null or below 1: no limit.
   Groups: the name contains the query (ignoring case), sorted by name. */
public class HostUserSearch implements UserSearchService, GroupPickerSearchService {
    private final Users users;
    private final Projects projects;
    private final PermissionManager permissionManager;

    public HostUserSearch(Users users, Projects projects, PermissionManager permissionManager) {
        this.users = users;
        this.projects = projects;
        this.permissionManager = permissionManager;
    }

    @Override
    public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<ApplicationUser> found = new ArrayList<>();
        if (needle.isEmpty() && !params.allowEmptyQuery() || !params.includeActive()) {
            return found;
        }
        for (HostUser user : users.getUsers()) {
            if ((contains(user.getName(), needle) || contains(user.getDisplayName(), needle) || contains(user.getEmailAddress(), needle))
                    && (params.getProjectIds() == null || mayBrowseOne(user, params))
                    && (params.getUserFilter() == null || params.getUserFilter().test(user))) {
                found.add(user);
            }
        }
        found.sort(Comparator.comparing((ApplicationUser user) -> user.getDisplayName().toLowerCase(Locale.ROOT)).thenComparing(ApplicationUser::getName));
        Integer max = params.getMaxResults();
        return max == null || max < 1 || found.size() <= max ? found : new ArrayList<>(found.subList(0, max));
    }

    @Override
    public List<Group> findGroups(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Group> found = new ArrayList<>();
        for (Group group : users.getAllGroups()) {
            if (contains(group.getName(), needle)) {
                found.add(group);
            }
        }
        return found;
    }

    private boolean mayBrowseOne(HostUser user, UserSearchParams params) {
        for (Long projectId : params.getProjectIds()) {
            HostProject project = projects.getProject(projectId);
            if (project != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(needle);
    }
}
