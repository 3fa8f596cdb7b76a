/*
 * A checked exception wrapping a cause, with its message taken from that cause.
 */
package com.norvonex.jira.starline.callcenter.exceptions;

public class SaveCallException extends Exception {
    public SaveCallException(Throwable cause) {
        super(cause);
    }
}
