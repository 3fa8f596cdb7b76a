/*
 * Turns an AutoDistributionRule into two strings: a lower-cased rule type name and the rule's raw
 * value.
 */
package com.norvonex.jira.attachcategory.rest.view.project;

import com.norvonex.jira.attachcategory.project.entity.AutoDistributionRule;

public class ProjectCategoryDistributionRuleView {
    private String type;
    private String value;

    /**
     * Package-private, so only classes in this package can build it. ProjectCategoryView creates
     * it when a category has a rule.
     */
    ProjectCategoryDistributionRuleView(AutoDistributionRule rule) {
        // Uses the enum constant's name in lower case, so a constant named ABC becomes "abc".
        this.type = rule.getRuleType().name().toLowerCase();
        this.value = rule.getRuleValue();
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

}
