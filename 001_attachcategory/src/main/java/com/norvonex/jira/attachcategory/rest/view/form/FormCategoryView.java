/*
 * Immutable description of one category for a form, assembled through the nested Builder. Callers
 * get a Builder from builder(), set any of id, name, position, default flag, auto-distribution
 * rule, permission and portal flags in any order, then call build(), which copies every Builder
 * field into a new view. Fields left unset keep Java defaults: null for id, name and rule, 0 for
 * position, false for the flags. Each build() call yields a separate object holding the Builder's
 * values at that moment, so one Builder can produce several views.
 */
package com.norvonex.jira.attachcategory.rest.view.form;

public class FormCategoryView {

    /**
     * Boxed Integer, so a view carries a null id when the builder never set one.
     */
    private Integer id;

    private String name;

    private int position;

    private boolean defaultCategory;

    private FormAutoDistributionRuleView autoDistributionRule;

    private boolean hasPermission;

    private boolean allowOnPortal;

    /**
     * Private, so views come only from Builder.build(); the Builder is not kept, and later setter
     * calls on it do not change this view.
     */
    private FormCategoryView(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.position = builder.position;
        this.defaultCategory = builder.defaultCategory;
        this.autoDistributionRule = builder.autoDistributionRule;
        this.hasPermission = builder.hasPermission;
        this.allowOnPortal = builder.allowOnPortal;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public boolean isDefaultCategory() {
        return defaultCategory;
    }

    public FormAutoDistributionRuleView getAutoDistributionRule() {
        return autoDistributionRule;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public boolean isAllowOnPortal() {
        return allowOnPortal;
    }

    public static class Builder {
        private Integer id;
        private String name;
        private int position;
        private boolean defaultCategory;
        private FormAutoDistributionRuleView autoDistributionRule;
        private boolean hasPermission;
        private boolean allowOnPortal;

        private Builder() {
        }

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder position(int position) {
            this.position = position;
            return this;
        }

        public Builder defaultCategory(boolean defaultCategory) {
            this.defaultCategory = defaultCategory;
            return this;
        }

        public Builder autoDistributionRule(FormAutoDistributionRuleView autoDistributionRule) {
            this.autoDistributionRule = autoDistributionRule;
            return this;
        }

        public Builder hasPermission(boolean hasPermission) {
            this.hasPermission = hasPermission;
            return this;
        }

        public Builder allowOnPortal(boolean allowOnPortal) {
            this.allowOnPortal = allowOnPortal;
            return this;
        }

        public FormCategoryView build() {
            return new FormCategoryView(this);
        }
    }
}
