/*
 * Holds one category auto-distribution rule: a value string plus a rule type resolved from a
 * numeric id when constructed.
 */
package com.norvonex.jira.attachcategory.scheme.dto.entity;

public class AutoDistribution {

    private String value;
    private AutoDistributionRuleType type;

    public AutoDistribution(int typeId, String value) {
        this.value = value;
        this.type = AutoDistributionRuleType.getType(typeId);
    }

    public String getValue() {
        return value;
    }

    public AutoDistributionRuleType getType() {
        return type;
    }

}
