/*
 * Reads a Jira license's maximum user count once, at construction, so LicenseManager's comparator
 * can rank licenses, with -1 meaning unlimited. The license type is given as a lowercased enum
 * name.
 */
package com.norvonex.jira.attachcategory.license;

import com.atlassian.jira.license.LicenseDetails;

class SmartLicenseDetails {
    private LicenseDetails licenseDetails;
    private int userLimit;

    SmartLicenseDetails(LicenseDetails licenseDetails) {
        this.licenseDetails = licenseDetails;
        this.userLimit = licenseDetails.getJiraLicense().getMaximumNumberOfUsers();
    }

    LicenseDetails getLicenseDetails() {
        return licenseDetails;
    }

    int getUserLimit() {
        return userLimit;
    }

    boolean isUnlimitedUsers() {
        return userLimit == -1;
    }

    String getLicenseTypeName() {
        return licenseDetails.getLicenseType().name().toLowerCase();
    }
}
