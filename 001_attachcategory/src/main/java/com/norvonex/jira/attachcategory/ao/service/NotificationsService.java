/*
 * Defines how notification rows are read and upserted. @Transactional makes ActiveObjects run each
 * call in a transaction.
 */
package com.norvonex.jira.attachcategory.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.ao.entity.Notifications;

@Transactional
public interface NotificationsService {

    Notifications getNotification(String notificationName, String userKey);

    void setNotification(String notificationName, String userKey, Boolean repeated);

}
