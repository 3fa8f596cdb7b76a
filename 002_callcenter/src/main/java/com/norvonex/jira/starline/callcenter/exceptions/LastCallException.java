/*
 * A checked exception wrapping an underlying cause, and its message comes from that cause.
 */
package com.norvonex.jira.starline.callcenter.exceptions;

public class LastCallException extends Exception {
    public LastCallException(Throwable cause) {
        super(cause);
    }
}
