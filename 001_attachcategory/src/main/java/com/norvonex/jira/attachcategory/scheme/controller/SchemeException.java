/*
 * Unchecked exception carrying a message and, optionally, the exception that caused it.
 */
package com.norvonex.jira.attachcategory.scheme.controller;

public class SchemeException extends RuntimeException {

    public SchemeException(String message) {
        super(message);
    }

    public SchemeException(String message, Throwable cause) {
        super(message, cause);
    }
}
