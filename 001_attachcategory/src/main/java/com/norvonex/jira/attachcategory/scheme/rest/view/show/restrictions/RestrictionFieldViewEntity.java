/*
 * Holds a Jira field's id and name as the two JAXB elements of a restriction view, copied once
 * from the Field in the converting constructor.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions;

import com.atlassian.jira.issue.fields.Field;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestrictionFieldViewEntity {

    @XmlElement
    private String id;

    @XmlElement
    private String name;

    /**
     * JAXB uses this no-argument constructor to create instances when reading a payload, so both
     * elements stay null until it fills them.
     */
    public RestrictionFieldViewEntity() {
    }

    public RestrictionFieldViewEntity(Field field) {
        this.id = field.getId();
        this.name = field.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
