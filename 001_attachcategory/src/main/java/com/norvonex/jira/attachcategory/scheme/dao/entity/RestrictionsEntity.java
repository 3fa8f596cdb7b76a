/*
 * Holds four restriction lists (user keys, group names, project role ids and field ids) and
 * converts each between list form and comma-separated text. Instances come only from the nested
 * Builder. Its string setters split text on commas, and its list setters take lists as given. The
 * Raw getters join a list back into one string, or give an empty Optional when the list has no
 * entries.
 */
package com.norvonex.jira.attachcategory.scheme.dao.entity;

import com.norvonex.jira.attachcategory.scheme.BaseRestrictions;
import com.norvonex.jira.attachcategory.util.StringUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RestrictionsEntity implements BaseRestrictions {

    private List<String> userKeys;
    private List<String> fieldIds;
    private List<String> groupNames;
    private List<Long> projectRoleIds;

    /**
     * Private, so the Builder is the only way to create an instance; lists are stored without
     * copying, so later changes to a passed-in list show through the getters.
     */
    private RestrictionsEntity(List<String> userKeys, List<String> groupNames, List<Long> projectRoleIds, List<String> fieldIds) {
        this.userKeys = userKeys;
        this.groupNames = groupNames;
        this.projectRoleIds = projectRoleIds;
        this.fieldIds = fieldIds;
    }

    @Override
    public List<String> getUserKeys() {
        return userKeys;
    }

    /**
     * Gives an empty Optional rather than an empty string when there are no keys; the other three
     * Raw getters follow the same rule.
     */
    public Optional<String> getUserKeysRaw() {
        return userKeys.isEmpty()
                ? Optional.empty()
                : Optional.of(StringUtil.toCommaSeparatedString(userKeys));
    }

    @Override
    public List<String> getGroupNames() {
        return groupNames;
    }

    public Optional<String> getGroupNamesRaw() {
        return groupNames.isEmpty()
                ? Optional.empty()
                : Optional.of(StringUtil.toCommaSeparatedString(groupNames));
    }

    @Override
    public List<Long> getProjectRoleIds() {
        return projectRoleIds;
    }

    public Optional<String> getProjectRoleIdsRaw() {
        return projectRoleIds.isEmpty()
                ? Optional.empty()
                : Optional.of(StringUtil.toCommaSeparatedString(projectRoleIds));
    }

    @Override
    public List<String> getFieldIds() {
        return fieldIds;
    }

    public Optional<String> getFieldIdsRaw() {
        return fieldIds.isEmpty()
                ? Optional.empty()
                : Optional.of(StringUtil.toCommaSeparatedString(fieldIds));
    }

    /**
     * True only when all four lists are empty; a single group name makes it false. Every list must
     * be non-null here.
     */
    public boolean isEmpty() {
        return userKeys.isEmpty() && groupNames.isEmpty() && projectRoleIds.isEmpty() && fieldIds.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Unset lists default to an immutable empty list, so build() passes an empty list rather
         * than null for any field that was never set.
         */
        private List<String> userKeys = Collections.emptyList();
        private List<String> groupNames = Collections.emptyList();
        private List<Long> projectRoleIds = Collections.emptyList();
        private List<String> fieldIds = Collections.emptyList();

        /**
         * Takes the list as is, with no copy; pass a non-null list, since isEmpty and
         * getUserKeysRaw call methods on it.
         */
        public Builder userKeys(List<String> restrictionUserKeys) {
            this.userKeys = restrictionUserKeys;
            return this;
        }

        /**
         * Splits on commas and drops empty pieces without trimming, so ",a,,b" gives [a, b] and
         * "a, b" gives [a, " b"]; a null string gives an empty list rather than null.
         */
        public Builder userKeys(String userKeys) {
            this.userKeys = Stream.of(userKeys)
                    .filter(Objects::nonNull)
                    .flatMap(commaSeparated ->
                            Stream.of(commaSeparated.split(",")))
                    .filter(userKey ->
                            !userKey.isEmpty())
                    .collect(Collectors.toList());
            return this;
        }

        public Builder groupNames(List<String> groupNames) {
            this.groupNames = groupNames;
            return this;
        }

        public Builder groupNames(String groupNames) {
            this.groupNames = Stream.of(groupNames)
                    .filter(Objects::nonNull)
                    .flatMap(commaSeparated ->
                            Stream.of(commaSeparated.split(",")))
                    .filter(groupName ->
                            !groupName.isEmpty())
                    .collect(Collectors.toList());
            return this;
        }

        public Builder projectRoleIds(List<Long> value) {
            this.projectRoleIds = value;
            return this;
        }

        /**
         * Splits like the other string setters, then applies Long.valueOf to each piece, so
         * "10,,20" gives [10, 20], while a piece such as " 20" or "x" throws
         * NumberFormatException.
         */
        public Builder projectRoleIds(String projectRoleIds) {
            this.projectRoleIds = Stream.of(projectRoleIds)
                    .filter(Objects::nonNull)
                    .flatMap(commaSeparated ->
                            Stream.of(commaSeparated.split(",")))
                    .filter(projectRoleId ->
                            !projectRoleId.isEmpty())
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            return this;
        }

        public Builder fieldIds(List<String> fieldIds) {
            this.fieldIds = fieldIds;
            return this;
        }

        public Builder fieldIds(String fieldIds) {
            this.fieldIds = Stream.of(fieldIds)
                    .filter(Objects::nonNull)
                    .flatMap(commaSeparated ->
                            Stream.of(commaSeparated.split(",")))
                    .filter(fieldId ->
                            !fieldId.isEmpty())
                    .collect(Collectors.toList());
            return this;
        }

        public RestrictionsEntity build() {
            return new RestrictionsEntity(userKeys, groupNames, projectRoleIds, fieldIds);
        }

    }

}
