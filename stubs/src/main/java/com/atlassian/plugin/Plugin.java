package com.atlassian.plugin;

/* Stand-in for Atlassian Plugins' Plugin (stubs/). */
public interface Plugin {
    PluginInformation getPluginInformation();
}
