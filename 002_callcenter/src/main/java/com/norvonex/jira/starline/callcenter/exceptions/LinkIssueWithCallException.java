/*
 * A checked exception that wraps a cause; the cause also supplies its message.
 */
package com.norvonex.jira.starline.callcenter.exceptions;

public class LinkIssueWithCallException extends Exception {
    public LinkIssueWithCallException(Throwable cause) {
        super(cause);
    }
}
