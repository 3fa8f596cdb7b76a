package com.norvonex.jira.starline.callcenter.operators;

public enum CallDirection {
    INBOX,
    OUTBOX
}
