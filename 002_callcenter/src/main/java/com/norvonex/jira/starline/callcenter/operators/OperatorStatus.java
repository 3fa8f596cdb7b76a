package com.norvonex.jira.starline.callcenter.operators;

import java.util.Date;

public class OperatorStatus {
    private Status status;
    private String clientNumber;

    private CallDirection direction;
    private Date dateReceived;
    private String callId;
    private String issueKey;

    public OperatorStatus(Status status) {
        this.status = status;
    }

    public OperatorStatus(Status status, String clientNumber, String issueKey) {
        this(status);
        this.clientNumber = clientNumber;
        this.issueKey = issueKey;
    }

    public OperatorStatus(Status status, String clientNumber, CallDirection direction,
                          Date dateReceived, String callId) {
        this(status, clientNumber, null);
        this.direction = direction;
        this.dateReceived = dateReceived;
        this.callId = callId;
    }

    public OperatorStatus(Status status, String clientNumber, CallDirection direction,
                          Date dateReceived, String callId, String issueKey) {
        this(status, clientNumber, direction, dateReceived, callId);
        this.issueKey = issueKey;
    }

    public String getClientNumber() {
        return clientNumber;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isRingInbox() {
        return status == Status.RING_INBOX;
    }

    public boolean isRingOutbox() {
        return status == Status.RING_OUTBOX;
    }

    public boolean isBusy() {
        return status == Status.BUSY;
    }

    public boolean isFree() {
        return status == Status.FREE;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public Date getDateReceived() {
        return dateReceived;
    }

    public String getCallId() {
        return callId;
    }

    public String getIssueKey() {
        return issueKey;
    }
}
