package com.atlassian.plugin;

/* Stand-in for Atlassian Plugins' PluginInformation (stubs/). */
public class PluginInformation {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
