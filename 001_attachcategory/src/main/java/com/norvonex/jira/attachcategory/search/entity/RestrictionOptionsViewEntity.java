/*
 * Bundles the four result lists from one restriction search into a single JAXB response.
 */
package com.norvonex.jira.attachcategory.search.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestrictionOptionsViewEntity {

    @XmlElement
    private List<GroupViewEntity> groups;

    @XmlElement
    private List<UserViewEntity> users;

    @XmlElement
    private List<ProjectRoleViewEntity> projectRoles;

    @XmlElement
    private List<FieldViewEntity> fields;

    /**
     * The lists are stored by reference without copying, so later changes to the caller's lists
     * show in this entity. Unlike RestrictionViewEntity, the getters do not replace a null list
     * with an empty one.
     */
    public RestrictionOptionsViewEntity(List<GroupViewEntity> groups,
                                        List<UserViewEntity> users,
                                        List<ProjectRoleViewEntity> projectRoles,
                                        List<FieldViewEntity> fields) {
        this.groups = groups;
        this.users = users;
        this.projectRoles = projectRoles;
        this.fields = fields;
    }

    public List<GroupViewEntity> getGroups() {
        return groups;
    }

    public List<UserViewEntity> getUsers() {
        return users;
    }

    public List<ProjectRoleViewEntity> getProjectRoles() {
        return projectRoles;
    }

    public List<FieldViewEntity> getFields() {
        return fields;
    }

}
