/*
 * Carries a single value for JAXB output, with a flag that the one-argument constructor sets to
 * true even for a null value. The empty constructor, which JAXB needs, leaves the value null and
 * the flag false.
 */
package com.norvonex.jira.attachcategory.rest.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SuccessResponseEntity<T> {

    @XmlElement
    private T entity;

    @XmlElement
    private boolean isPresent;

    public SuccessResponseEntity() {
    }

    public SuccessResponseEntity(T entity) {
        this.entity = entity;
        this.isPresent = true;
    }
}
