/*
 * Active Objects entity for one setting row in table GLOBAL_Settings, with an indexed key column
 * and a string value.
 */
package com.norvonex.jira.attachcategory.globalsetting.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("GLOBAL_Settings")
public interface AOGlobalSetting extends Entity {
    @Indexed
    String getKey();

    void setKey(String key);

    String getValue();

    void setValue(String value);
}
