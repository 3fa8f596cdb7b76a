package standin.jira;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/* UPM's licence manager for one plug-in (a licence stand-in): it answers "no licence". Nothing in the start, the settings
   or the seed sets one; only a test's own call to setLicense does. */
public class HostLicenseManager implements PluginLicenseManager {
    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
