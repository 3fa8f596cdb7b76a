/*
 * Holds one auto-distribution rule as a category id, a rule type and a rule value, built either
 * from raw values or from a stored rule row; there are no setters.
 */
package com.norvonex.jira.attachcategory.project.entity;

import com.norvonex.jira.attachcategory.project.dao.AOProjectConfigAutoDistributionRule;

public class AutoDistributionRule {

    private int categoryId;
    private AutoDistributionRuleType ruleType;
    private String ruleValue;

    public AutoDistributionRule(int categoryId, int ruleTypeId, String ruleValue) {
        this.categoryId = categoryId;
        // Any type id other than PATTERN's id maps to REGEXP, so an unknown id is never rejected.
        this.ruleType = AutoDistributionRuleType.getAutoDistributionRuleType(ruleTypeId);
        this.ruleValue = ruleValue;
    }

    /**
     * Copies only the category id, the rule type id and the value, so the row's project id is not
     * kept.
     */
    public AutoDistributionRule(AOProjectConfigAutoDistributionRule aoProjectConfigAutoDistributionRule) {
        this.categoryId = aoProjectConfigAutoDistributionRule.getCategoryId();
        this.ruleType = AutoDistributionRuleType.getAutoDistributionRuleType(aoProjectConfigAutoDistributionRule.getRuleTypeId());
        this.ruleValue = aoProjectConfigAutoDistributionRule.getRuleValue();
    }
    
    public int getCategoryId() {
        return categoryId;
    }

    public AutoDistributionRuleType getRuleType() {
        return ruleType;
    }

    public String getRuleValue() {
        return ruleValue;
    }

}
