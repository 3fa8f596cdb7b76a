package com.atlassian.jira.util;

import java.util.Map;

/* Stand-in for Jira's ErrorCollection (stubs/). */
public interface ErrorCollection {
    void addError(String field, String message);

    Map<String, String> getErrors();

    boolean hasAnyErrors();
}
