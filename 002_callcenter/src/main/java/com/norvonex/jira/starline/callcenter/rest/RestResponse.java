/*
 * Carries a success flag and an optional message, set only through the constructors; the
 * one-argument constructor leaves the message null.
 */
package com.norvonex.jira.starline.callcenter.rest;

public class RestResponse {

    @SuppressWarnings("unused")
	private boolean success;
    @SuppressWarnings("unused")
	private String message;

    public RestResponse (boolean success) {
        this.success = success;
    }

    public RestResponse (boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
