package com.atlassian.plugin;

/* Stand-in for Atlassian Plugins' PluginAccessor (stubs/). */
public interface PluginAccessor {
    Plugin getEnabledPlugin(String pluginKey);
}
