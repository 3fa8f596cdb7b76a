/*
 * Plain bean for one category: access lists of groups, roles, issue types and users, plus a
 * position and per-user positions. Setters and the full constructor copy incoming lists and turn
 * null into an empty list, while getters hand out the internal lists. Ordering runs by position
 * and then id, while equality and hash use the id alone.
 */
package com.norvonex.jira.attachcategory.project.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Category of the legacy per-project configuration; stored as JSON inside {@link ProjectConfig}.
 */
public class Category implements Comparable<Category> {

    private int id;
    private String name;
    /**
     * Lists start empty, so an instance made by the no-argument constructor never holds null
     * lists.
     */
    private List<String> groups = new ArrayList<>();
    private List<Long> roles = new ArrayList<>();
    private List<Long> issueTypes = new ArrayList<>();
    private List<String> users = new ArrayList<>();
    private int position;
    /**
     * Has no setter; entries are changed through the map returned by getUserPosition.
     */
    private Map<String, Integer> userPosition = new HashMap<>();

    public Category() {
    }

    public Category(int id, String name, List<String> groups, List<Long> roles, List<Long> issueTypes,
                    List<String> users, int position) {
        this.id = id;
        this.name = name;
        setGroups(groups);
        setRoles(roles);
        setIssueTypes(issueTypes);
        setUsers(users);
        this.position = position;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = copyOf(groups);
    }

    public List<Long> getRoles() {
        return roles;
    }

    public void setRoles(List<Long> roles) {
        this.roles = copyOf(roles);
    }

    public List<Long> getIssueTypes() {
        return issueTypes;
    }

    public void setIssueTypes(List<Long> issueTypes) {
        this.issueTypes = copyOf(issueTypes);
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = copyOf(users);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Map<String, Integer> getUserPosition() {
        return userPosition;
    }

    /**
     * @return true if the category is restricted to some groups, project roles or users
     */
    public boolean hasPermissions() {
        // Issue types are not counted, so a category limited only to issue types still answers
        // false.
        return !groups.isEmpty() || !roles.isEmpty() || !users.isEmpty();
    }

    @Override
    public int compareTo(Category other) {
        // Position decides first and id breaks ties: two categories at position 2 with ids 5 and 3
        // put id 3 first.
        int byPosition = Integer.compare(position, other.position);
        return byPosition != 0 ? byPosition : Integer.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Two categories with the same id are equal even when their names or positions differ.
        return id == ((Category) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    private static <T> List<T> copyOf(List<T> list) {
        // Null becomes a new empty list, so the stored lists are never null and never the caller's
        // own list.
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }
}
