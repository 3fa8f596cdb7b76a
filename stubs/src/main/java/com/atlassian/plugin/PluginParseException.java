package com.atlassian.plugin;

/* Stand-in for Atlassian Plugins' PluginParseException (stubs/). */
public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
