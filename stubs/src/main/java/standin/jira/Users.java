/*
 * Keeps users and groups in memory, with users looked up in one map by their key and groups keyed
 * by lowercased name; each user stores its memberships as group names.
 */
package standin.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Users, groups and user properties of the Jira stand-in, kept in memory. */
public class Users implements UserManager, GroupManager, UserPropertyManager {
    private final Map<String, HostUser> usersByKey = new ConcurrentHashMap<>();
    private final Map<String, HostGroup> groups = new ConcurrentHashMap<>();

    public HostUser addUser(HostUser user) {
        usersByKey.put(user.getKey(), user);
        return user;
    }

    public HostGroup addGroup(String name) {
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new HostGroup(name));
    }

    public void addUserToGroup(HostUser user, String groupName) {
        user.getGroups().add(addGroup(groupName).getName());
    }

    public HostUser authenticate(String name, String password) {
        HostUser user = getUserByName(name);
        return user != null && user.checkPassword(password) ? user : null;
    }

    public Collection<HostUser> getUsers() {
        return usersByKey.values();
    }

    public HostUser getUserByKey(String key) {
        return key == null ? null : usersByKey.get(key);
    }

    @Override
    public HostUser getUserByName(String userName) {
        // Finds a user only when its key equals the lowercased name, because the lookup goes
        // through the key map, whereas Jira's UserManager keeps usernames and user keys apart.
        return userName == null ? null : usersByKey.get(userName.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<ApplicationUser> getAllApplicationUsers() {
        return new ArrayList<ApplicationUser>(usersByKey.values());
    }

    @Override
    public Group getGroup(String groupName) {
        return groupName == null ? null : groups.get(groupName.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isUserInGroup(User user, Group group) {
        HostUser hostUser = user == null ? null : getUserByName(user.getName());
        return hostUser != null && group != null && hostUser.getGroups().contains(group.getName());
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        Group group = getGroup(groupName);
        HostUser hostUser = user == null ? null : getUserByKey(user.getKey());
        return hostUser != null && group != null && hostUser.getGroups().contains(group.getName());
    }

    @Override
    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        HostUser hostUser = user == null ? null : getUserByKey(user.getKey());
        return hostUser == null ? new ArrayList<String>() : new ArrayList<>(hostUser.getGroups());
    }

    @Override
    public Collection<Group> getAllGroups() {
        List<Group> all = new ArrayList<Group>(groups.values());
        all.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return all;
    }

    @Override
    public Collection<User> getUsersInGroup(Group group) {
        List<User> members = new ArrayList<>();
        for (HostUser user : usersByKey.values()) {
            if (group != null && user.getGroups().contains(group.getName())) {
                members.add(user);
            }
        }
        return members;
    }

    @Override
    public PropertySet getPropertySet(ApplicationUser user) {
        return getUserByKey(user.getKey()).getProperties();
    }
}
