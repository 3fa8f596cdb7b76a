/*
 * Adds an optional projectId to the scheme view fields for a create request body; only JAXB
 * binding fills it, since this class has no setter.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.create;

import com.norvonex.jira.attachcategory.scheme.rest.view.show.SchemeViewEntity;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SchemeCreateEntity extends SchemeViewEntity {
    @XmlElement
    private Long projectId;

    public Long getProjectId() {
        return this.projectId;
    }

    /**
     * Empty when the request body omitted projectId.
     */
    public Optional<Long> getProjectIdOptional() {
        return Optional.ofNullable(projectId);
    }
}
