package com.norvonex.jira.attachcategory.project.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Object entity of the legacy per-project category configuration.
 */
@Table("PROJECT_CATEGORY")
public interface ProjectCategory extends Entity {

    @Indexed
    Long getProjectId();

    void setProjectId(Long projectId);

    /**
     * JSON of the {@link ProjectConfig}.
     */
    @StringLength(StringLength.UNLIMITED)
    String getCategories();

    void setCategories(String categories);

    int getNextCatId();

    void setNextCatId(int nextCatId);

    /** Project key; replaced by the project id (upgrade v1), kept for the upgrade tasks. */
    @Deprecated
    String getKey();
}
