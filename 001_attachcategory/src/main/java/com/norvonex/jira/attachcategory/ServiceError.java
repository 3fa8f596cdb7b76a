/*
 * Describes a service failure as a ServiceErrorType paired with a human-readable message.
 * Instances come only from the static factories, and each factory pairs one error type with a
 * message formatted from its argument. NOT_PERMITTED is a single shared instance rather than being
 * built per call.
 */
package com.norvonex.jira.attachcategory;

public class ServiceError {
    public static final ServiceError NOT_PERMITTED = new ServiceError(ServiceErrorType.NOT_PERMITTED, "Not permitted");

    private ServiceErrorType type;
    private String message;

    /**
     * Private so that every error is built through a factory, which keeps each type matched with
     * its kind of message.
     */
    private ServiceError(ServiceErrorType type, String message) {
        this.type = type;
        this.message = message;
    }

    public static ServiceError NULL_PARAMETER(String parameterName) {
        return new ServiceError(
                ServiceErrorType.NULL_PARAMETER,
                String.format("Parameter %s is null", parameterName));
    }

    public static ServiceError EMPTY_STRING(String parameterName) {
        return new ServiceError(
                ServiceErrorType.EMPTY_STRING,
                String.format("Parameter %s is empty string", parameterName));
    }

    public static ServiceError VALIDATION_ERROR(String parameterName) {
        return new ServiceError(ServiceErrorType.VALIDATION_ERROR,
                String.format("Parameter %s is rejected by validation", parameterName));
    }

    /**
     * A null id still formats, printing the text null, so the message reads "Category null is not
     * found".
     */
    public static ServiceError UNKNOWN_CATEGORY(Integer targetCategoryId) {
        return new ServiceError(
                ServiceErrorType.UNKNOWN_CATEGORY,
                String.format("Category %d is not found", targetCategoryId));
    }

    public static ServiceError SCHEME_NOT_FOUND(Long projectId) {
        return new ServiceError(
                ServiceErrorType.SCHEME_NOT_FOUND,
                String.format("A scheme for a project (ID = %d) is not found", projectId));
    }

    /**
     * The message is the exception's own getMessage result, which can be null for exceptions
     * created without one.
     */
    public static ServiceError INTERNAL_ERROR(Exception e) {
        return new ServiceError(
                ServiceErrorType.INTERNAL_ERROR,
                e.getMessage());
    }

    public ServiceErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
