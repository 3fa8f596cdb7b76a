/*
 * Describes one category inside a scheme: its name, position, default flag, linked issue types,
 * optional restrictions and optional auto-distribution rule. Instances are made only through the
 * nested Builder. Its defaults are position 0, not default, an empty issue type list, and no
 * restrictions or rule. The builder passes its fields straight to the private constructor.
 */
package com.norvonex.jira.attachcategory.scheme.dto.entity;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class Category {

    private Integer id;
    private String name;
    private int positionIndex;
    private boolean defaultCategory;
    private List<IssueType> issueTypes;
    private Restrictions restrictions;
    private AutoDistribution autoDistribution;

    /**
     * Private, so the Builder is the only way to create a Category.
     */
    private Category(Integer id, String name, boolean defaultCategory, int positionIndex, List<IssueType> issueTypes,
                     Restrictions restrictions, AutoDistribution autoDistribution) {
        this.id = id;
        this.name = name;
        this.defaultCategory = defaultCategory;
        this.positionIndex = positionIndex;
        this.issueTypes = issueTypes;
        this.restrictions = restrictions;
        this.autoDistribution = autoDistribution;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultCategory() {
        return defaultCategory;
    }

    public int getPositionIndex() {
        return positionIndex;
    }

    public List<IssueType> getIssueTypes() {
        return issueTypes;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    /**
     * The rule is optional, so callers get an empty Optional rather than null when none was set.
     */
    public Optional<AutoDistribution> getAutoDistribution() {
        return Optional.ofNullable(autoDistribution);
    }

    /**
     * Restricted only when a Restrictions object is set and at least one of its user, group, role
     * or field lists is non-empty. Both null and an all-empty object mean unrestricted.
     */
    public boolean isRestricted() {
        return restrictions != null && (!restrictions.isEmpty());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter returns this so calls chain. build can be called more than once, and each call
     * yields a new Category sharing the same list and object references.
     */
    public static class Builder {
        private Integer id;
        private String name;
        private int positionIndex = 0;
        private boolean defaultCategory = false;
        /**
         * The empty default keeps getIssueTypes non-null when no types are set, unless null is
         * passed explicitly to issueTypes.
         */
        private List<IssueType> issueTypes = Collections.emptyList();
        private Restrictions restrictions = null;
        private AutoDistribution autoDistribution = null;

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder positionIndex(int positionIndex) {
            this.positionIndex = positionIndex;
            return this;
        }

        public Builder defaultCategory(boolean defaultCategory) {
            this.defaultCategory = defaultCategory;
            return this;
        }

        public Builder issueTypes(List<IssueType> issueTypes) {
            this.issueTypes = issueTypes;
            return this;
        }

        public Builder restrictions(Restrictions restrictions) {
            this.restrictions = restrictions;
            return this;
        }

        public Builder autoDistribution(AutoDistribution autoDistribution) {
            this.autoDistribution = autoDistribution;
            return this;
        }

        public Category build() {
            return new Category(id, name, defaultCategory, positionIndex, issueTypes, restrictions, autoDistribution);
        }
    }

}
