package com.atlassian.jira.timezone;

import java.util.TimeZone;

/* Stand-in for Jira's TimeZoneManager (stubs/). */
public interface TimeZoneManager {
    TimeZone getLoggedInUserTimeZone();
}
