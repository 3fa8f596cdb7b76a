/*
 * ActiveObjects entity for the USER_SETTINGS table, storing one settings string per user and
 * project. The constants give the raw column names for hand-written queries.
 */
package com.norvonex.jira.attachcategory.ao.entity;

import com.google.common.base.Joiner;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("USER_SETTINGS")
public interface UserSettings extends Entity {
    static final String VALUE = "SETTINGS";
    static final String USER_KEY = "USER_KEY";
    static final String KEY = "PROJECT_KEY";
    static final String PROJECT_ID = "PROJECT_ID";

    /**
     * Expands to "ID, SETTINGS,USER_KEY,PROJECT_KEY,PROJECT_ID", a column list ready for a select.
     */
    static final String ALL = "ID, " + Joiner.on(",").join(VALUE, USER_KEY, KEY, PROJECT_ID);

    @Indexed
    String getUserKey();

    void setUserKey(String userKey);

    @Indexed
    Long getProjectId();
    
    void setProjectId(Long projectId);

    /**
     * Maps to PROJECT_KEY instead of the default column for a "key" property.
     */
    @Accessor(KEY)
    String getKey();

    @Mutator(KEY)
    void setKey(String key);

    /**
     * Unlimited length, so settings text of any size fits in a single row.
     */
    @StringLength(StringLength.UNLIMITED)
    String getSettings();

    void setSettings(String settings);
}
