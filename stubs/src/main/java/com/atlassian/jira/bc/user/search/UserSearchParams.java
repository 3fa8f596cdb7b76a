package com.atlassian.jira.bc.user.search;

import com.atlassian.crowd.embedded.api.User;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

/* Stand-in for Jira's UserSearchParams (stubs/): which users a user search returns. maxResults null: no limit;
   projectIds null: users of any project; the filter (may be null) is a further test on each candidate. */
public final class UserSearchParams {
    private final boolean allowEmptyQuery;
    private final boolean includeActive;
    private final boolean includeInactive;
    private final Integer maxResults;
    private final Collection<Long> projectIds;
    private final Predicate<User> filter;

    private UserSearchParams(Builder builder) {
        this.allowEmptyQuery = builder.allowEmptyQuery;
        this.includeActive = builder.includeActive;
        this.includeInactive = builder.includeInactive;
        this.maxResults = builder.maxResults;
        this.projectIds = builder.projectIds;
        this.filter = builder.filter;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean allowEmptyQuery() {
        return allowEmptyQuery;
    }

    public boolean includeActive() {
        return includeActive;
    }

    public boolean includeInactive() {
        return includeInactive;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public Collection<Long> getProjectIds() {
        return projectIds;
    }

    public Predicate<User> getUserFilter() {
        return filter;
    }

    public static final class Builder {
        private boolean allowEmptyQuery;
        private boolean includeActive = true;
        private boolean includeInactive;
        private Integer maxResults;
        private Collection<Long> projectIds;
        private Predicate<User> filter;

        private Builder() {
        }

        public Builder allowEmptyQuery(boolean allowEmptyQuery) {
            this.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public Builder includeActive(boolean includeActive) {
            this.includeActive = includeActive;
            return this;
        }

        public Builder includeInactive(boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        public Builder maxResults(Integer maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public Builder filterByProjectIds(Collection<Long> projectIds) {
            this.projectIds = projectIds == null ? null : Collections.unmodifiableCollection(projectIds);
            return this;
        }

        public Builder filter(Predicate<User> filter) {
            this.filter = filter;
            return this;
        }

        public UserSearchParams build() {
            return new UserSearchParams(this);
        }
    }
}
