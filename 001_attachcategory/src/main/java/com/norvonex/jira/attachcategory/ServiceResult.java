/*
 * Wraps either a successful value or a ServiceError, never both. An error result holds a null
 * value, so callers check hasError before using get.
 */
package com.norvonex.jira.attachcategory;

public class ServiceResult<T> {
    private T result;
    private ServiceError error;

    private ServiceResult(T result, ServiceError error) {
        this.result = result;
        this.error = error;
    }

    public static <T> ServiceResult<T> SUCCESS(T result) {
        return new ServiceResult<>(result, null);
    }

    public static <T> ServiceResult<T> ERROR(ServiceError error) {
        return new ServiceResult<>(null, error);
    }

    public T get() {
        return result;
    }

    public ServiceError getError() {
        return error;
    }

    /**
     * Only the error field is tested, so SUCCESS(null) still counts as a success.
     */
    public boolean hasError() {
        return error != null;
    }
}
