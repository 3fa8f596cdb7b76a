/*
 * Holds one category of a scheme in memory, created only through its Builder: IDs, name, position,
 * default flag, issue type IDs, restrictions and auto-distribution settings. The issue type list
 * doubles as a filter, where an empty list permits every issue type, and it can be turned back
 * into a comma-separated string. build() rejects a default category that has any issue type IDs.
 */
package com.norvonex.jira.attachcategory.scheme.dao.entity;

import com.norvonex.jira.attachcategory.util.StringUtil;
import com.norvonex.jira.attachcategory.util.TransformUtil;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class CategoryEntity {
    private Integer id;
    private Integer schemeId;
    private String name;
    private boolean defaultCategory;
    private int positionIndex;
    private List<Long> issueTypeIds;
    private RestrictionsEntity restrictions;
    private AutoDistributionEntity autoDistribution;

    private CategoryEntity(Integer id, Integer schemeId, String name, boolean defaultCategory, int positionIndex,
                           List<Long> issueTypeIds, RestrictionsEntity restrictions, AutoDistributionEntity autoDistribution) {
        this.id = id;
        this.schemeId = schemeId;
        this.name = name;
        this.defaultCategory = defaultCategory;
        this.positionIndex = positionIndex;
        this.issueTypeIds = issueTypeIds;
        this.restrictions = restrictions;
        this.autoDistribution = autoDistribution;
    }

    public Integer getId() {
        return id;
    }

    public Integer getSchemeId() {
        return schemeId;
    }

    public String getName() {
        return name;
    }

    public int getPositionIndex() {
        return positionIndex;
    }

    /**
     * Returns the list handed to the builder itself, not a copy, or the immutable empty list by
     * default.
     */
    public List<Long> getIssueTypeIds() {
        return issueTypeIds;
    }

    /**
     * An empty list yields Optional.empty() rather than an empty string.
     */
    public Optional<String> getIssueTypeIdsRaw() {
        return issueTypeIds.isEmpty() ?
                Optional.empty() :
                Optional.of(StringUtil.toCommaSeparatedString(issueTypeIds));
    }

    public RestrictionsEntity getRestrictions() {
        return restrictions;
    }

    /**
     * autoDistribution stays null unless the builder set one, so this is empty by default.
     */
    public Optional<AutoDistributionEntity> getAutoDistribution() {
        return Optional.ofNullable(autoDistribution);
    }

    public boolean isDefaultCategory() {
        return defaultCategory;
    }

    /**
     * An empty list permits every issue type: with [] any ID passes, with [3, 7] only 3 and 7 do.
     */
    public boolean isPermittedByIssueTypeId(long issueTypeId) {
        return issueTypeIds.isEmpty() || issueTypeIds.contains(issueTypeId);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer id = null;
        private Integer schemeId;
        private String name = null;
        private boolean defaultCategory = false;
        /**
         * schemeId stays null and positionIndex 0 unless set; build() checks neither.
         */
        private int positionIndex;
        private List<Long> issueTypeIds;
        /**
         * Defaults to a RestrictionsEntity built with no settings, so getRestrictions() is
         * non-null unless restrictions(null) is called.
         */
        private RestrictionsEntity restrictions = new RestrictionsEntity.Builder().build();
        private AutoDistributionEntity autoDistribution = null;

        public Builder() {
            // Starting with an empty list gives build() and isPermittedByIssueTypeId a list to
            // check when issue types are never set.
            this.issueTypeIds = Collections.emptyList();
        }

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        public Builder defaultCategory(boolean defaultCategory) {
            this.defaultCategory = defaultCategory;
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

        /**
         * Must not be null, since build() calls size() on it.
         */
        public Builder issueTypeIds(List<Long> issueTypeIds) {
            this.issueTypeIds = issueTypeIds;
            return this;
        }

        public Builder issueTypeIds(String issueTypeIds) {
            this.issueTypeIds = TransformUtil.getIssueTypeIds(issueTypeIds);
            return this;
        }

        public Builder autoDistribution(AutoDistributionEntity autoDistribution) {
            this.autoDistribution = autoDistribution;
            return this;
        }

        public Builder restrictions(RestrictionsEntity value) {
            this.restrictions = value;
            return this;
        }

        public Builder schemeId(Integer schemeId) {
            this.schemeId = schemeId;
            return this;
        }

        public CategoryEntity build() {
            // Example: defaultCategory(true) with issue type IDs [5] throws, while with an empty
            // list it builds.
            if (defaultCategory && issueTypeIds.size() > 0) {
                throw new RuntimeException("A default category cannot contain issueTypesIds");
            }
            return new CategoryEntity(id, schemeId, name, defaultCategory, positionIndex, issueTypeIds, restrictions,
                    autoDistribution);
        }
    }
}
