/*
 * Active Objects entity for the LOCK table: at most one row per target name (unique column), with
 * an indexed owner key and hash, a reason and timestamps; only updatedAt has a setter.
 */
package com.norvonex.jira.attachcategory.lock.dao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("LOCK")
@Preload("*")
public interface AOLock extends Entity {

    @Unique
    @NotNull
    String getTargetName();

    @Indexed
    @NotNull
    String getOwnerUserKey();

    String getReason();

    @Indexed
    Integer getHash();

    Long getUpdatedAt();

    void setUpdatedAt(Long updatedAt);

    Long getCreatedAt();
}
