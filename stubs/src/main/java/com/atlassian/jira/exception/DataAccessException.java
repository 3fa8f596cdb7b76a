package com.atlassian.jira.exception;

/* Stand-in for Jira's DataAccessException (stubs/): stored data cannot be read or written. */
public class DataAccessException extends RuntimeException {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
