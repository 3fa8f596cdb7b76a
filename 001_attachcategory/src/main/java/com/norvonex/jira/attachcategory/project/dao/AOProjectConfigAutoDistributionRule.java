/*
 * Active Objects table mapping for an auto distribution rule keyed by project and category, with a
 * numeric rule type and a text value.
 */
package com.norvonex.jira.attachcategory.project.dao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Active Object entity of an auto distribution rule of a legacy per-project category.
 */
@Table("PRJ_AUTO_DISTR_RULE")
public interface AOProjectConfigAutoDistributionRule extends Entity {
    /**
     * Column names used by the accessors and by queries on this table.
     */
    String PROJECT_ID = "PROJECT_ID";
    String CATEGORY_ID = "CATEGORY_ID";
    String PROJECT_ID_CATEGORY_ID = "PROJECT_ID_CATEGORY_ID";
    String RULE_TYPE_ID = "RULE_TYPE_ID";
    String RULE_VALUE = "RULE_VALUE";

    @Indexed
    @Accessor(PROJECT_ID)
    long getProjectId();

    @Accessor(CATEGORY_ID)
    int getCategoryId();

    /**
     * The unique constraint allows only one row per combined project and category value.
     */
    @Unique
    @Accessor(PROJECT_ID_CATEGORY_ID)
    String getProjectIdCategoryId();

    @Accessor(RULE_TYPE_ID)
    int getRuleTypeId();

    @Accessor(RULE_VALUE)
    String getRuleValue();
}
