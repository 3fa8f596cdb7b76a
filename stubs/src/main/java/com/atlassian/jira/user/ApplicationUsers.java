package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/* Stand-in for Jira's ApplicationUsers (stubs/): crowd users to application users through the host's UserManager. */
public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    public static ApplicationUser from(User user) {
        // This stub looks the user up by name in the UserManager, so an unknown name gives null;
        // Jira's method wraps the given User instead.
        return user == null ? null : ComponentAccessor.getComponent(UserManager.class).getUserByName(user.getName());
    }

    public static List<ApplicationUser> from(Collection<User> users) {
        List<ApplicationUser> result = new ArrayList<>(users.size());
        for (User user : users) {
            result.add(from(user));
        }
        return result;
    }

    public static String getKeyFor(User user) {
        ApplicationUser applicationUser = from(user);
        return applicationUser == null ? null : applicationUser.getKey();
    }
}
