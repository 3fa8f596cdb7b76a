/*
 * The two auto-distribution rule kinds, each with a stable int id used for storage.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

public enum AutoDistributionType {
    NAME_PATTERN(0),
    REGEXP(1);

    AutoDistributionType(int typeId) {
        this.id = typeId;
    }

    private int id;

    public int getId() {
        return id;
    }

    /**
     * Only id 0 yields NAME_PATTERN. Id 1 and any unknown id, such as 7 or -1, fall through to
     * REGEXP.
     */
    public static AutoDistributionType getAutoDistributionType(int typeId) {
        return NAME_PATTERN.getId() == typeId ? NAME_PATTERN : REGEXP;
    }
}
