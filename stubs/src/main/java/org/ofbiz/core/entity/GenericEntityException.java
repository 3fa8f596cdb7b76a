package org.ofbiz.core.entity;

/* Stand-in for OfBiz's GenericEntityException (stubs/). */
public class GenericEntityException extends Exception {
    public GenericEntityException(String message) {
        super(message);
    }

    public GenericEntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
