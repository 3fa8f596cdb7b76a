/*
 * Maps SCHEME_SETTINGS rows holding a scheme ID, a project ID that may be null, a thumbnail size,
 * a field type ID, and the time and user key of the last change. Scheme and project IDs have
 * getters only, and @Preload("*") loads every column with each entity. SCHEME_ID_PRJ_ID is a
 * unique string column that ALL leaves out of its select list.
 */
package com.norvonex.jira.attachcategory.scheme.dao.entity;

import com.google.common.base.Joiner;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("SCHEME_SETTINGS")
@Preload("*")
public interface AOSchemeSettings extends Entity {
    String SCHEME_ID = "SCHEME_ID";
    String PROJECT_ID = "PROJECT_ID";
    String THUMBSIZE = "THMB_SIZE";
    String FIELD_TYPE_ID = "FIELD_TYPE_ID";
    String MODIFIED_TS = "MODIF_TS";
    String MODIFIED_USERKEY = "MODIF_USERKEY";
    String SCHEME_ID_PRJ_ID = "SCHEME_ID_PRJ_ID";
    String ALL = Joiner.on(", ").join("ID", SCHEME_ID, PROJECT_ID, THUMBSIZE, FIELD_TYPE_ID, MODIFIED_TS, MODIFIED_USERKEY);

    @Accessor(SCHEME_ID)
    int getSchemeId();

    @Accessor(PROJECT_ID)
    Long getProjectId();

    @Accessor(THUMBSIZE)
    int getImageThumbnailSize();

    @Mutator(THUMBSIZE)
    void setImageThumbnailSize(int thumbnailSize);

    @Accessor(FIELD_TYPE_ID)
    int getFormsFieldTypeId();

    @Mutator(FIELD_TYPE_ID)
    void setFormsFieldTypeId(int typeId);

    @Accessor(MODIFIED_TS)
    long getLastModifiedTimestamp();

    @Mutator(MODIFIED_TS)
    void setLastModifiedTimestamp(long ts);

    @Accessor(MODIFIED_USERKEY)
    String getLastModifiedUserKey();

    @Mutator(MODIFIED_USERKEY)
    void setLastModifiedUserKey(String userKey);

    @Unique
    @Accessor(SCHEME_ID_PRJ_ID)
    String getSchemeIdProjectId();
}
