package com.atlassian.mail;

/* Stand-in for Atlassian Mail's MailException (stubs/). */
public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
