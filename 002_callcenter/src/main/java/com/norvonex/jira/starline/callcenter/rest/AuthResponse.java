/*
 * Gson payload for the token endpoint. The fields are set only by the constructors. The
 * boolean-only constructor leaves token and url null, which Gson omits by default.
 */
package com.norvonex.jira.starline.callcenter.rest;

public class AuthResponse {

    @SuppressWarnings("unused")
	private String token;
    @SuppressWarnings("unused")
	private String url;
    @SuppressWarnings("unused")
	private boolean success;

    public AuthResponse (String token, String url, boolean success) {
        this.token = token;
        this.url = url;
        this.success = success;
    }

    public AuthResponse (boolean success) {
        this.success = success;
    }
}
