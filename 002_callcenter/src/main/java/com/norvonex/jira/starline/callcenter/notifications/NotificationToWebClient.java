package com.norvonex.jira.starline.callcenter.notifications;

public class NotificationToWebClient {
    private NotificationType type;
    private String message;

    public NotificationToWebClient(NotificationType type, String message) {
        this.type = type;
        this.message = message;
    }
}
