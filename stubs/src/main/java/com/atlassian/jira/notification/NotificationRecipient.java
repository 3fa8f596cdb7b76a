package com.atlassian.jira.notification;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Objects;

/* Stand-in for Jira's NotificationRecipient (stubs/): a user who gets a notification mail; equal when the user is. */
public class NotificationRecipient {
    private final ApplicationUser user;

    public NotificationRecipient(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public String getEmail() {
        return user == null ? null : user.getEmailAddress();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NotificationRecipient && Objects.equals(((NotificationRecipient) other).user, user);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(user);
    }

    @Override
    public String toString() {
        return String.valueOf(user);
    }
}
