package com.norvonex.jira.starline.callcenter.operators;

public class OperatorToken {
    private String token;
    private Long timestamp;

    public OperatorToken(String token, Long timestamp) {
        this.token = token;
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }
}
