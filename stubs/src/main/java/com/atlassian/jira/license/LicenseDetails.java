package com.atlassian.jira.license;

/* Stand-in for Jira's LicenseDetails (stubs/): one of Jira's licences. */
public interface LicenseDetails {
    JiraLicense getJiraLicense();

    LicenseType getLicenseType();
}
