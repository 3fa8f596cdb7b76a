/*
 * JAXB view that serialises only the boolean result of an extend call; JAXB needs the public
 * no-arg constructor.
 */
package com.norvonex.jira.attachcategory.lock.rest.view;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LockExtendView {

    @XmlElement
    private Boolean status;

    public LockExtendView() {
    }

    LockExtendView(Boolean status) {
        this.status = status;
    }
}
