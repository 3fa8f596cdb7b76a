package com.atlassian.jira.datetime;

/* Stand-in for Jira's DateTimeStyle (stubs/): how much of a date a formatter shows. */
public enum DateTimeStyle {
    COMPLETE,
    DATE,
    TIME
}
