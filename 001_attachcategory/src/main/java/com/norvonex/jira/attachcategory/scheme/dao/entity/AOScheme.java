/*
 * Maps the SCHEME table: a unique, not-null name, a separately unique search name, and the time
 * and user key of the last change, which the project DAO stamps whenever it changes a scheme's
 * projects.
 */
package com.norvonex.jira.attachcategory.scheme.dao.entity;

import com.google.common.base.Joiner;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("SCHEME")
public interface AOScheme extends Entity {
    String NAME = "NAME";
    String SEARCH_NAME = "SEARCH_NAME";
    /**
     * The project DAO stores Date.getTime() milliseconds in this column.
     */
    String MODIFIED_TS = "MODIF_TS";
    String MODIFIED_USERKEY = "MODIF_USERKEY";
    String ALL = Joiner.on(", ").join("ID", NAME, SEARCH_NAME, MODIFIED_TS, MODIFIED_USERKEY);

    @Unique
    @NotNull
    @Accessor(NAME)
    String getName();

    @Mutator(NAME)
    void setName(String name);

    @Accessor(SEARCH_NAME)
    @Unique
    String getSearchName();

    @Mutator(SEARCH_NAME)
    void setSearchName(String searchName);

    @Accessor(MODIFIED_TS)
    long getLastModifiedTimestamp();

    @Mutator(MODIFIED_TS)
    public void setLastModifiedTimestamp(long ts);

    @Accessor(MODIFIED_USERKEY)
    String getLastModifiedUserKey();

    @Mutator(MODIFIED_USERKEY)
    void setLastModifiedUserKey(String userKey);
}
