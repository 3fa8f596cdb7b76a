/*
 * Holds a group name in a package-visible field, with no accessors.
 */
package com.norvonex.jira.attachcategory.search.entity;

public class GroupDTO {
    String name;

    public GroupDTO(String name) {
        this.name = name;
    }
}
