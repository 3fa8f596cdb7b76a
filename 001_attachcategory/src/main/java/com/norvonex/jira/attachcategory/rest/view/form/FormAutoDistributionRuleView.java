/*
 * Immutable pair of a numeric rule type and its string value, both set once in the constructor.
 */
package com.norvonex.jira.attachcategory.rest.view.form;

public class FormAutoDistributionRuleView {

    private int type;

    private String value;

    public FormAutoDistributionRuleView(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
