/*
 * Holds an optional rule type and an optional string value, created only through a chained Builder
 * whose fields start null. Both getters wrap their field in Optional, and isEmpty looks only at
 * the rule type, so an entity with a value but no rule type still counts as empty.
 */
package com.norvonex.jira.attachcategory.scheme.dao.entity;

import com.norvonex.jira.attachcategory.scheme.AutoDistributionRuleType;

import java.util.Optional;

public class AutoDistributionEntity {
    private AutoDistributionRuleType ruleType;
    private String value;

    private AutoDistributionEntity(AutoDistributionRuleType ruleType, String value) {
        this.ruleType = ruleType;
        this.value = value;
    }

    public Optional<AutoDistributionRuleType> getRuleType() {
        return Optional.ofNullable(ruleType);
    }

    public Optional<String> getValue() {
        return Optional.ofNullable(value);
    }

    public boolean isEmpty() {
        return ruleType == null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AutoDistributionRuleType ruleType = null;
        private String value = null;

        public Builder() {
        }

        public Builder ruleType(AutoDistributionRuleType ruleType) {
            this.ruleType = ruleType;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public AutoDistributionEntity build() {
            return new AutoDistributionEntity(ruleType, value);
        }
    }
}
