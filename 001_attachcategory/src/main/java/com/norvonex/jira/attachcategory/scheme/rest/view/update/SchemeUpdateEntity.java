/*
 * Request body for a scheme update: an int hash sent next to a SchemeViewEntity, both bound by
 * JAXB and returned through the LockedEntity getters.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.update;

import com.norvonex.jira.attachcategory.lock.LockedEntity;
import com.norvonex.jira.attachcategory.scheme.rest.view.show.SchemeViewEntity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SchemeUpdateEntity implements LockedEntity<SchemeViewEntity> {

    /**
     * Package-private and never assigned in this class, so only JAXB sets it; it stays 0 when the
     * payload leaves it out.
     */
    @XmlElement
    int hash;

    @XmlElement
    SchemeViewEntity entity;

    @Override
    public int getHash() {
        return hash;
    }

    @Override
    public SchemeViewEntity getEntity() {
        return entity;
    }

}
