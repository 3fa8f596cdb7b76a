/*
 * Maps stored integer ids to the two rule kinds.
 */
package com.norvonex.jira.attachcategory.scheme;

public enum AutoDistributionRuleType {

    NAME_PATTERN(0),
    REGEXP(1);

    private Integer id;

    AutoDistributionRuleType(final int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public static AutoDistributionRuleType getAutoDistributionRuleType(final Integer typeId) {
        if (typeId == null) {
            return null;
        }

        // Null yields null and 0 yields NAME_PATTERN. Every other id, such as 7 or -1, falls
        // through to REGEXP.
        return NAME_PATTERN.getId().equals(typeId) ? NAME_PATTERN : REGEXP;
    }

}
