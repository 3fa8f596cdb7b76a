package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's UserManager (stubs/). */
public interface UserManager {
    ApplicationUser getUserByName(String userName);
}
