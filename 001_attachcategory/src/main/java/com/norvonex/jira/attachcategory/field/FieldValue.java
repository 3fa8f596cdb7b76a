/*
 * Carries the users and groups read from one issue field. Its predicates tell whether the value
 * holds only users, only groups, or anything at all.
 */
package com.norvonex.jira.attachcategory.field;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class FieldValue {
    private List<ApplicationUser> users;
    private List<Group> groups;

    public FieldValue(List<ApplicationUser> users, List<Group> groups) {
        this.users = users;
        this.groups = groups;
    }

    /**
     * A null user yields an empty user list, so for an unassigned issue isPresent() is false.
     */
    FieldValue(@Nullable ApplicationUser user) {
        this.users = Stream.of(user).filter(Objects::nonNull).collect(Collectors.toList());
        this.groups = Collections.emptyList();
    }

    public List<ApplicationUser> getUsers() {
        return users;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Mixed content makes both isUsers() and isGroups() false, while isPresent() stays true.
     */
    public boolean isUsers() {
        return !users.isEmpty() && groups.isEmpty();
    }

    public boolean isGroups() {
        return !groups.isEmpty() && users.isEmpty();
    }

    public boolean isPresent() {
        return !users.isEmpty() || !groups.isEmpty();
    }
}
