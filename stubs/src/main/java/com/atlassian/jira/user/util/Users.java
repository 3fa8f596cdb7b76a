package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's Users (stubs/). */
public final class Users {
    private Users() {
    }

    public static boolean isAnonymous(ApplicationUser user) {
        return user == null;
    }
}
