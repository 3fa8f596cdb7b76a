package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/* Stand-in for Jira's GroupManager (stubs/): the crowd-user forms for Jira 6 callers, the application-user forms for
   Jira 7 callers. */
public interface GroupManager {
    Group getGroup(String groupName);

    Collection<Group> getAllGroups();

    boolean isUserInGroup(User user, Group group);

    boolean isUserInGroup(ApplicationUser user, String groupName);

    Collection<String> getGroupNamesForUser(ApplicationUser user);

    Collection<User> getUsersInGroup(Group group);
}
