/*
 * Only some of Jira's user getters are declared.
 */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/* Stand-in for Jira's ApplicationUser (stubs/). */
public interface ApplicationUser {
    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    User getDirectoryUser();
}
