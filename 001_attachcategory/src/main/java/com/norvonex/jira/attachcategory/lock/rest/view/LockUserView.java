/*
 * Name and display name of a lock owner, nested in LockInfoView; package-private, so created only
 * within this view package.
 */
package com.norvonex.jira.attachcategory.lock.rest.view;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
class LockUserView {

    @XmlElement
    private String name;

    @XmlElement
    private String displayName;

    LockUserView(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }
}
