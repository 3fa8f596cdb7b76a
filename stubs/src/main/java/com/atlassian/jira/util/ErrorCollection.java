package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

/* Stand-in for Jira's ErrorCollection (stubs/): field errors and general error messages. */
public interface ErrorCollection {
    void addError(String field, String message);

    void addErrorMessage(String message);

    Map<String, String> getErrors();

    Collection<String> getErrorMessages();

    boolean hasAnyErrors();
}
