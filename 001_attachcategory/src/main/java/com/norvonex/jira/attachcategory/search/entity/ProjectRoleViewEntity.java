/*
 * XML root element exposing a project role's id and name as elements; its only constructor takes
 * both.
 */
package com.norvonex.jira.attachcategory.search.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ProjectRoleViewEntity {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    public ProjectRoleViewEntity(Long id, String name) {
        this.id = id;
        this.name = name;
    }

}
