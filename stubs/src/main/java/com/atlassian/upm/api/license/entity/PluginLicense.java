package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/* Stand-in for UPM's PluginLicense (stubs/). getMaximumNumberOfUsers(): none is unlimited (the default, so a licence
   that names only its error state needs nothing else). */
public interface PluginLicense {
    Option<LicenseError> getError();

    default Option<Integer> getMaximumNumberOfUsers() {
        return Option.none();
    }
}
