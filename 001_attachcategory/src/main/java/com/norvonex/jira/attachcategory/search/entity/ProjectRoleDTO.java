/*
 * Holds a project role's id and name in package-visible fields.
 */
package com.norvonex.jira.attachcategory.search.entity;

public class ProjectRoleDTO {
    Long id;
    String name;

    public ProjectRoleDTO(Long id, String name) {
        this.id = id;
        this.name = name;
    }
}
