package com.atlassian.jira.license;

/* Stand-in for Jira's JiraLicense (stubs/): the terms of a licence; -1 users is unlimited. */
public interface JiraLicense {
    int getMaximumNumberOfUsers();
}
