package com.atlassian.jira.license;

/* Stand-in for Atlassian's LicenseType (stubs/): the kind of a licence. */
public enum LicenseType {
    COMMERCIAL,
    ACADEMIC,
    COMMUNITY,
    DEVELOPER,
    EVALUATION,
    OPEN_SOURCE,
    STARTER,
    TESTING
}
