/*
 * Reports this app's license state from the plugin license manager and from Jira's own application
 * licenses. isActive checks that a plugin license exists with no error. licenseSize relies on that
 * check before it reads the user limit. getLargestJiraApplicationLicenseType ranks Jira's licenses
 * by user limit, with unlimited ranked largest.
 */
package com.norvonex.jira.attachcategory.license;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Objects;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {
    /**
     * Returned when there is no active plugin license, or when Jira reports no application
     * licenses.
     */
    private static final String NONE = "None";
    private static final String LIC_SIZE_UNLIMITED = "Unlimited";

    private PluginLicenseManager pluginLicenseManager;
    private JiraLicenseManager jiraLicenseManager;

    @Autowired
    public LicenseManager(@ComponentImport PluginLicenseManager pluginLicenseManager,
                          @ComponentImport JiraLicenseManager jiraLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.jiraLicenseManager = jiraLicenseManager;
    }

    public boolean isActive() {
        // A present license counts only if it has no error; with no plugin license at all, the
        // result falls back to isJiraHasDeveloperLicense, which always returns false.
        return pluginLicenseManager.getLicense().map((PluginLicense pluginLicense) -> Objects.nonNull(pluginLicense) && !pluginLicense.getError().isDefined())
                .getOrElse(isJiraHasDeveloperLicense());
    }

    public String licenseSize() {
        if (isActive()) {
            // isActive can only be true when a plugin license is present, so get() finds a value.
            // An absent maximum means no cap and is reported as Unlimited; a limit of 25 becomes
            // "25".
            Option<Integer> licenseSizeOption = pluginLicenseManager.getLicense().get().getMaximumNumberOfUsers();
            return licenseSizeOption.isDefined()
                    ? String.valueOf(licenseSizeOption.get())
                    : LIC_SIZE_UNLIMITED;
        } else
            return NONE;
    }

    public String getLargestJiraApplicationLicenseType() {
        // Wraps each Jira license, keeps the one with the highest user limit and returns its
        // lowercased type name; no licenses gives None. For limits 10, -1 and 50, the -1
        // (unlimited) license wins.
        return StreamSupport.stream(jiraLicenseManager.getLicenses().spliterator(), false)
                .map(SmartLicenseDetails::new)
                .max(LicenseManager::smartLicenseDetailsComparator)
                .map(SmartLicenseDetails::getLicenseTypeName)
                .orElse(NONE);
    }

    private boolean isJiraHasDeveloperLicense() {
        return false;
    }

    /**
     * Two unlimited licenses compare equal, so max may return either of them.
     */
    private static int smartLicenseDetailsComparator(SmartLicenseDetails o1, SmartLicenseDetails o2) {
        if (o1.isUnlimitedUsers() && o2.isUnlimitedUsers())
            return 0;

        if (o1.isUnlimitedUsers()) // left elem is greater
            return 1;

        if (o2.isUnlimitedUsers()) // right elem is greater
            return -1;

        return Integer.compare(o1.getUserLimit(), o2.getUserLimit());
    }
}
