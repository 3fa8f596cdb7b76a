/*
 * Mutable holder of one auto distribution rule, made of a type and a value string.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

public class AutoDistributionImpl implements AutoDistribution {

    private AutoDistributionType type;
    private String value;

    /**
     * Defaults to a NAME_PATTERN rule with an empty value, so a new instance starts without nulls.
     */
    public AutoDistributionImpl() {
        this(AutoDistributionType.NAME_PATTERN, "");
    }

    public AutoDistributionImpl(AutoDistributionType type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public AutoDistributionType getType() {
        return type;
    }

    @Override
    public void setType(AutoDistributionType type) {
        this.type = type;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
