/*
 * Holds the connection and operating settings together, so each helper takes a single constructor
 * dependency. The helpers here read the operating settings once in their constructors and keep
 * that instance.
 */
package com.norvonex.jira.starline.callcenter.helpers;

import com.norvonex.jira.starline.callcenter.settings.ConnectionSettings;
import com.norvonex.jira.starline.callcenter.settings.OperatingSettings;

public class SettingsHelper {
    private ConnectionSettings connectionSettings;
    private OperatingSettings operatingSettings;

    public SettingsHelper(ConnectionSettings connectionSettings, OperatingSettings operatingSettings) {
        this.connectionSettings = connectionSettings;
        this.operatingSettings = operatingSettings;
    }

    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    public OperatingSettings getOperatingSettings() {
        return operatingSettings;
    }
}
