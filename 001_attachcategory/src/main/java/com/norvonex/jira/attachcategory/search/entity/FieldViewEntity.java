/*
 * Serialises a field's id and name for search results. There are no getters, so JAXB writes the
 * private fields directly through @XmlElement.
 */
package com.norvonex.jira.attachcategory.search.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FieldViewEntity {

    @XmlElement
    private String id;

    @XmlElement
    private String name;

    public FieldViewEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

}
