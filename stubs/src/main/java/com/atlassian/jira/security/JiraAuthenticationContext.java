package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

/* Stand-in for Jira's JiraAuthenticationContext (stubs/): the user of the current request. */
public interface JiraAuthenticationContext {
    ApplicationUser getUser();

    ApplicationUser getLoggedInUser();

    void setLoggedInUser(ApplicationUser user);

    void clearLoggedInUser();

    Locale getLocale();
}
