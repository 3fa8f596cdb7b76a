/*
 * Exposes a project role's id and name as JAXB elements, copied from the ProjectRole by a
 * package-private constructor that RestrictionViewEntity calls.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions;

import com.atlassian.jira.security.roles.ProjectRole;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestrictionProjectRoleViewEntity {

    /**
     * Stored as a primitive long, so an instance made by the no-argument constructor reports id 0
     * instead of null.
     */
    @XmlElement
    private long id;

    @XmlElement
    private String name;

    public RestrictionProjectRoleViewEntity() {
    }

    RestrictionProjectRoleViewEntity(ProjectRole projectRole) {
        this.id = projectRole.getId();
        this.name = projectRole.getName();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
