package com.atlassian.jira.web.util;

/* Stand-in for Jira's AttachmentException (stubs/): an attachment cannot be created. */
public class AttachmentException extends Exception {
    public AttachmentException(String message) {
        super(message);
    }

    public AttachmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
