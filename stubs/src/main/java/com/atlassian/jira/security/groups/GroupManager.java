package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;

import java.util.Collection;

/* Stand-in for Jira's GroupManager (stubs/). */
public interface GroupManager {
    Group getGroup(String groupName);

    boolean isUserInGroup(User user, Group group);

    Collection<User> getUsersInGroup(Group group);
}
