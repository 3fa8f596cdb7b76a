package com.norvonex.jira.starline.callcenter.operators;

public enum Status {
    FREE,
    BUSY,
    RING_INBOX,
    RING_OUTBOX
}
