package com.atlassian.jira.license;

/* Stand-in for Jira's JiraLicenseManager (stubs/): Jira's server id and its own licences. */
public interface JiraLicenseManager {
    String getServerId();

    Iterable<LicenseDetails> getLicenses();
}
