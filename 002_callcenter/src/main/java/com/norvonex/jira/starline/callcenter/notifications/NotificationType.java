package com.norvonex.jira.starline.callcenter.notifications;

public enum NotificationType {
    RINGING,
    CONVERSATION,
    HIDDEN_CONVERSATION,
    CLEAN,
    DELETE_MISSED
}
