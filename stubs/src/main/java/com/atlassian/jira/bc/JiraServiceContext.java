package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/* Stand-in for Jira's JiraServiceContext (stubs/): who calls a service, and the errors it reports. */
public interface JiraServiceContext {
    ApplicationUser getLoggedInApplicationUser();

    ErrorCollection getErrorCollection();
}
