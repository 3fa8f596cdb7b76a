/*
 * Static helpers that map collections of Jira objects to their ids or names, and that parse a
 * comma-separated string of issue type ids back into numbers. Each method builds a new list in the
 * input's iteration order, one entry per element, keeping duplicates and any nulls the getters
 * return.
 */
package com.norvonex.jira.attachcategory.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Turns Jira objects into the ids / names stored for them.
 */
public final class TransformUtil {

    /**
     * Throws, so the class cannot be instantiated even by reflection and is used only through its
     * static methods.
     */
    private TransformUtil() {
        throw new IllegalAccessError("Utility class");
    }

    public static List<Long> getProjectRoleIds(Collection<ProjectRole> projectRoles) {
        return projectRoles.stream()
                .map(ProjectRole::getId)
                .collect(Collectors.toList());
    }

    public static List<String> getGroupNames(Collection<Group> groups) {
        return groups.stream()
                .map(Group::getName)
                .collect(Collectors.toList());
    }

    public static List<String> getUserKeys(Collection<ApplicationUser> users) {
        return users.stream()
                .map(ApplicationUser::getKey)
                .collect(Collectors.toList());
    }

    public static List<String> getFieldIds(Collection<Field> fields) {
        return fields.stream()
                .map(Field::getId)
                .collect(Collectors.toList());
    }

    public static List<Long> getIssueTypeIds(Collection<IssueType> issueTypes) {
        // Issue type ids are strings here; Long.valueOf throws NumberFormatException for an id
        // that is not numeric.
        return issueTypes.stream()
                .map(issueType -> Long.valueOf(issueType.getId()))
                .collect(Collectors.toList());
    }

    /**
     * @param commaSeparatedIssueTypeIds stored issue type ids "1,2,3"; null or "" for none
     * @return the ids
     */
    public static List<Long> getIssueTypeIds(@Nullable String commaSeparatedIssueTypeIds) {
        // Null means nothing is stored, so the result is a new empty list.
        if (commaSeparatedIssueTypeIds == null) {
            return new ArrayList<>();
        }
        // Splits on commas, then trims each part and drops empty parts, e.g. " 1, ,3," gives [1,
        // 3] and "" gives an empty list; a part that is not a number throws NumberFormatException.
        return Stream.of(commaSeparatedIssueTypeIds.split(","))
                .map(String::trim)
                .filter(issueTypeId -> !issueTypeId.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toList());
    }
}
