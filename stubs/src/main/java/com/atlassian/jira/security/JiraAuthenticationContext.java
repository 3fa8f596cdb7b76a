package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's JiraAuthenticationContext (stubs/). */
public interface JiraAuthenticationContext {
    ApplicationUser getUser();
}
