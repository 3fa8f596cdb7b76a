package com.atlassian.jira.issue.search;

/* Stand-in for Jira's SearchException (stubs/). */
public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
