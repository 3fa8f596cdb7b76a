/*
 * Only three of Jira's user lookups are declared.
 */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/* Stand-in for Jira's UserManager (stubs/). */
public interface UserManager {
    ApplicationUser getUserByName(String userName);

    ApplicationUser getUserByKey(String userKey);

    Collection<ApplicationUser> getAllApplicationUsers();
}
