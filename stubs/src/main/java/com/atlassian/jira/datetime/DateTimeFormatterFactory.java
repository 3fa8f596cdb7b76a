package com.atlassian.jira.datetime;

/* Stand-in for Jira's DateTimeFormatterFactory (stubs/). */
public interface DateTimeFormatterFactory {
    DateTimeFormatter formatter();
}
