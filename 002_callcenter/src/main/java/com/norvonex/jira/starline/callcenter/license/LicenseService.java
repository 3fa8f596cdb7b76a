/*
 * Reports whether the plugin licence is usable. The result is true only when the licence manager
 * holds a licence and that licence carries no error.
 */
package com.norvonex.jira.starline.callcenter.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class LicenseService {

    private PluginLicenseManager pluginLicenseManager;

    public LicenseService(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public boolean isFeaturedLicense() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        return license.isDefined() && !license.get().getError().isDefined();
    }
}
