/*
 * A checked exception with only a message; CallcenterSearcher.searchClient declares it.
 */
package com.norvonex.jira.starline.callcenter.exceptions;

public class NotFoundFieldException extends Exception {
    public NotFoundFieldException(String message) {
        super(message);
    }
}
