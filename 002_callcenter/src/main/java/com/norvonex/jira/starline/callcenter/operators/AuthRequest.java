package com.norvonex.jira.starline.callcenter.operators;

public class AuthRequest {
    private String operator;
    private String token;

    public AuthRequest(String operator, String token) {
        this.operator = operator;
        this.token = token;
    }

    public String getOperator() {
        return operator;
    }

    public String getToken() {
        return token;
    }
}
