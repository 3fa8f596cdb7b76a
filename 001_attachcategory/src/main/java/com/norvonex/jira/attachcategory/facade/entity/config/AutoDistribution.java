/*
 * Mutable pair of an auto-distribution rule type and its pattern value.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

public interface AutoDistribution {
    AutoDistributionType getType();

    void setType(AutoDistributionType type);

    String getValue();

    void setValue(String value);
}
