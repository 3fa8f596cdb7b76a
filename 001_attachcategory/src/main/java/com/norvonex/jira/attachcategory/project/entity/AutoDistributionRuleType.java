package com.norvonex.jira.attachcategory.project.entity;

public enum AutoDistributionRuleType {
    PATTERN(0),
    REGEXP(1);

    private int id;

    AutoDistributionRuleType(int ruleTypeId) {
        this.id = ruleTypeId;
    }

    public int getId() {
        return id;
    }

    /**
     * Get AutoDistributionRuleType entity by <strong>int</strong> rule type
     * @param typeId - rule type id
     * @return AutoDistributionRuleType entity
     */
    public static AutoDistributionRuleType getAutoDistributionRuleType(int typeId) {
        // Any id other than 0 maps to REGEXP, e.g. 1 or 7 both give REGEXP.
        return (PATTERN.getId() == typeId) ? PATTERN : REGEXP;
    }
}
