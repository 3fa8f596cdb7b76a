/*
 * Unchecked exception with a message, declared by the facade operations.
 */
package com.norvonex.jira.attachcategory.facade;

public class SmartAttachmentsException extends RuntimeException {

    public SmartAttachmentsException(String message) {
        super(message);
    }
}
