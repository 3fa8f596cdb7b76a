package com.atlassian.sal.api;

/* Stand-in for SAL's ApplicationProperties (stubs/). */
public interface ApplicationProperties {
    String getBaseUrl();
}
