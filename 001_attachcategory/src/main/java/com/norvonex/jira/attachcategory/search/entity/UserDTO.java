/*
 * Holds a user's key, user name and display name in package-visible fields, with no accessors.
 */
package com.norvonex.jira.attachcategory.search.entity;

public class UserDTO {
    String key;
    String name;
    String displayName;

    public UserDTO(String key, String name, String displayName) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
    }
}
