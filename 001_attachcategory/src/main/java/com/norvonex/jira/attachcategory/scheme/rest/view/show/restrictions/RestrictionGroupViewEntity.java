/*
 * Carries only a group's name as the JAXB element of a restriction view, copied from the Crowd
 * Group when the instance is built.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions;

import com.atlassian.crowd.embedded.api.Group;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestrictionGroupViewEntity {

    @XmlElement
    private String name;

    public RestrictionGroupViewEntity() {
    }

    /**
     * Package-private, so it can only be called from this package, as RestrictionViewEntity does
     * when it maps restriction groups.
     */
    RestrictionGroupViewEntity(Group group) {
        this.name = group.getName();
    }

    public String getName() {
        return name;
    }

}
