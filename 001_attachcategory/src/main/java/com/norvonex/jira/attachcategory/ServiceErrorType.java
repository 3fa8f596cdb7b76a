/*
 * Lists the categories of failure that a ServiceError can report.
 */
package com.norvonex.jira.attachcategory;

public enum ServiceErrorType {
    NOT_PERMITTED,
    NULL_PARAMETER,
    EMPTY_STRING,
    NO_LICENSE,
    INTERNAL_ERROR,
    UNKNOWN_CATEGORY,
    VALIDATION_ERROR,
    SCHEME_NOT_FOUND,
}
