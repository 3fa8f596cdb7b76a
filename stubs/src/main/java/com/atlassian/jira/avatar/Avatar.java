package com.atlassian.jira.avatar;

/* Stand-in for Jira's Avatar (stubs/). */
public interface Avatar {
    String getFileName();

    String getContentType();

    enum Size {
        SMALL,
        MEDIUM,
        LARGE
    }
}
