/*
 * A checked exception that wraps a cause; its message is taken from that cause.
 */
package com.norvonex.jira.starline.callcenter.exceptions;

public class GettingLastCallsException extends Exception {
    public GettingLastCallsException(Throwable cause) {
        super(cause);
    }
}
