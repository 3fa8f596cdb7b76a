/*
 * Maps the CATEGORY table through ActiveObjects: each row is one category of a scheme, with its
 * name, position, rule type and value, a default flag, and restriction lists kept as strings.
 * @Preload("*") makes loaded entities fetch all columns up front, and the string constants name
 * the columns for queries and DBParams.
 */
package com.norvonex.jira.attachcategory.scheme.dao.entity;

import com.google.common.base.Joiner;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("CATEGORY")
@Preload("*")
public interface AOCategory extends Entity {
    String SCHEME_ID = "SCHEME_ID";
    String NAME = "NAME";
    String ISSUE_TYPE_IDS = "ISSUE_TYPE_IDS";
    String GROUP_NAMES = "GROUP_NAMES";
    String PROJECT_ROLE_IDS = "PROJECT_ROLE_IDS";
    String USER_KEYS = "USER_KEYS";
    String FIELD_IDS = "FIELD_IDS";
    String POSITION = "POSITION_INDEX";
    String RULE_TYPE_ID = "RULE_TYPE_ID";
    String RULE_VALUE = "RULE_VALUE";
    /**
     * The constant IS_DEFAULT names the column IS_BASIC, and it has a getter only.
     */
    String IS_DEFAULT = "IS_BASIC";
    String CAT_CONSTRAINT = "CAT_CONSTRAINT";
    /**
     * This select list leaves out CAT_CONSTRAINT, which has only a mutator.
     */
    String ALL = Joiner.on(", ").join("ID", SCHEME_ID, NAME, ISSUE_TYPE_IDS, GROUP_NAMES, PROJECT_ROLE_IDS, USER_KEYS,
            FIELD_IDS, POSITION, RULE_TYPE_ID, RULE_VALUE, IS_DEFAULT);

    @Accessor(SCHEME_ID)
    int getSchemeId();

    @Accessor(NAME)
    String getName();

    @Mutator(NAME)
    void setName(String name);

    /**
     * UNLIMITED lets these restriction strings grow past the default column length.
     */
    @Accessor(ISSUE_TYPE_IDS)
    @StringLength(StringLength.UNLIMITED)
    String getIssueTypeIds();

    @Mutator(ISSUE_TYPE_IDS)
    void setIssueTypeIds(String ids);

    @Accessor(GROUP_NAMES)
    @StringLength(StringLength.UNLIMITED)
    String getRestrictionGroupNames();

    @Mutator(GROUP_NAMES)
    void setRestrictionGroupNames(String names);

    @Accessor(PROJECT_ROLE_IDS)
    @StringLength(StringLength.UNLIMITED)
    String getRestrictionProjectRoleIds();

    @Mutator(PROJECT_ROLE_IDS)
    void setRestrictionProjectRoleIds(String ids);

    @Accessor(USER_KEYS)
    @StringLength(StringLength.UNLIMITED)
    String getRestrictionUserKeys();

    @Mutator(USER_KEYS)
    void setRestrictionUserKeys(String usernames);

    @Accessor(FIELD_IDS)
    @StringLength(StringLength.UNLIMITED)
    String getRestrictionFieldIds();

    @Mutator(FIELD_IDS)
    void setRestrictionFieldIds(String fields);

    @Accessor(POSITION)
    int getPositionIndex();

    @Mutator(POSITION)
    void setPositionIndex(int index);

    /**
     * Integer and Boolean wrappers let these getters return null for empty columns.
     */
    @Accessor(RULE_TYPE_ID)
    Integer getRuleTypeId();

    @Mutator(RULE_TYPE_ID)
    void setRuleTypeId(Integer ruleTypeId);

    @Accessor(RULE_VALUE)
    String getRuleValue();

    @Mutator(RULE_VALUE)
    void setRuleValue(String ruleValue);

    @Accessor(IS_DEFAULT)
    Boolean getDefault();

    /**
     * Unique, not-null column with only a setter: each row needs a value that no other row has.
     */
    @Unique
    @NotNull
    @Mutator(CAT_CONSTRAINT)
    void setSchemeIdCategoryName(String schemeIdCategoryName);
}
