/*
 * Stores per-user notification state through ActiveObjects, keyed by notification name and user
 * key. setNotification first looks up an existing row with getNotification, creates one when none
 * is found, then updates it and saves.
 */
package com.norvonex.jira.attachcategory.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.jira.attachcategory.ao.entity.Notifications;

import java.util.Date;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultNotificationsService implements NotificationsService {

    private ActiveObjects ao;

    public DefaultNotificationsService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Notifications getNotification(String notificationName, String userKey) {
        // Both values are bound as query parameters. If several rows match, the first one is
        // returned; if none match, null is returned.
        Notifications[] notifications = ao.find(Notifications.class,
                Query.select().where("NAME = ? AND USER_KEY = ?", notificationName, userKey));
        return notifications.length != 0 ? notifications[0] : null;
    }

    @Override
    public void setNotification(String notificationName, String userKey, Boolean repeated) {
        Notifications notification = getNotification(notificationName, userKey);
        if (notification == null) {
            // A new row is created with no initial parameters, so its name and user key are set
            // here and persisted by the save below.
            notification = ao.create(Notifications.class, new DBParam[0]);
            notification.setName(notificationName);
            notification.setUserKey(userKey);
        }
        // The timestamp changes only when repeated is true; false keeps any earlier date. Unboxing
        // a null argument here throws NullPointerException.
        if (repeated) {
            notification.setDate(new Date().getTime());
        }
        notification.setReapeted(repeated);
        notification.save();
    }
}
