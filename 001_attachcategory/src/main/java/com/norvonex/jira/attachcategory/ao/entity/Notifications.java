/*
 * ActiveObjects entity for the NOTIFICATIONS table, holding a name, a user key, a Long date and a
 * flag per row.
 */
package com.norvonex.jira.attachcategory.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("NOTIFICATIONS")
public interface Notifications extends Entity {

    String getName();

    void setName(String name);

    String getUserKey();

    void setUserKey(String userKey);

    Long getDate();

    void setDate(Long date);

    Boolean getReapeted();

    void setReapeted(Boolean reapeted);
}
