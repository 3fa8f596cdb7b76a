package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/* Stand-in for UPM's PluginLicense (stubs/). */
public interface PluginLicense {
    Option<LicenseError> getError();
}
