package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/* Stand-in for UPM's PluginLicenseManager (stubs/): the calling plug-in's licence, if any. */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
