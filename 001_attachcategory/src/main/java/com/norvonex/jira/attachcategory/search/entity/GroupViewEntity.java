/*
 * Serialises a group's name for the restriction options returned by RestrictionsSearchService.
 */
package com.norvonex.jira.attachcategory.search.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GroupViewEntity {

    @XmlElement
    private String name;

    public GroupViewEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
