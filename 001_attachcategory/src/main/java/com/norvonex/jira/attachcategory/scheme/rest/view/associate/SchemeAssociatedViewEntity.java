/*
 * Bundles a scheme view, a map of project id to project type string, and the project ids the
 * scheme gained and lost into one JAXB response body; the constructor sets every field and nothing
 * reads them back.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.associate;

import com.norvonex.jira.attachcategory.scheme.rest.view.show.SchemeViewEntity;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class SchemeAssociatedViewEntity {
    @XmlElement
    private SchemeViewEntity scheme;
    @XmlElement
    private Map<Long, String> projectTypeById;
    @XmlElement
    private Collection<Long> associatedProjectIds;
    @XmlElement
    private Collection<Long> disassociatedProjectIds;

    /**
     * Stores the given collections and map as passed, without copying them.
     */
    public SchemeAssociatedViewEntity(SchemeViewEntity scheme, Map<Long, String> projectTypeById, Collection<Long> associatedProjectIds, Collection<Long> disassociatedProjectIds) {
        this.scheme = scheme;
        this.projectTypeById = projectTypeById;
        this.associatedProjectIds = associatedProjectIds;
        this.disassociatedProjectIds = disassociatedProjectIds;
    }
}
