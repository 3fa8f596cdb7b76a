/*
 * Unchecked error raised when a scheme's default category lists issue types.
 */
package com.norvonex.jira.attachcategory.scheme.controller;

public class CategoryException extends RuntimeException {

    public CategoryException(String message) {
        super(message);
    }
}
