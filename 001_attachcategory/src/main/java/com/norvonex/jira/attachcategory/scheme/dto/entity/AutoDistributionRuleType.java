/*
 * Enumerates the two rule kinds, each tagged with a numeric id, and maps stored ids back to
 * constants.
 */
package com.norvonex.jira.attachcategory.scheme.dto.entity;

public enum AutoDistributionRuleType {

    PATTERN(0), REGEXP(1);

    private int id;

    AutoDistributionRuleType(int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public static AutoDistributionRuleType getType(int typeId) {
        // Any id other than 0 falls back to REGEXP, e.g. 5 yields REGEXP.
        return PATTERN.getId() == typeId ? PATTERN : REGEXP;
    }

}
