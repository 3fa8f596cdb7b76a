package com.atlassian.configurable;

/* Stand-in for Atlassian's ObjectConfigurationException (stubs/): a service's configuration cannot be read. */
public class ObjectConfigurationException extends Exception {
    public ObjectConfigurationException(String message) {
        super(message);
    }
}
