/*
 * JAXB view of a LockInfo exposing hash, reason, target name and the owner's name and display
 * name; owner stays null when no user was resolved for the key.
 */
package com.norvonex.jira.attachcategory.lock.rest.view;

import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.lock.dto.LockInfo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
class LockInfoView {

    @XmlElement
    private Integer hash;

    @XmlElement
    private String reason;

    @XmlElement
    private String targetName;

    @XmlElement
    private LockUserView owner;

    LockInfoView(LockInfo lockInfo, ApplicationUser owner) {
        // The int hash is boxed here, so an EMPTY lock shows hash 0 rather than no hash.
        this.hash = lockInfo.getHash();
        this.targetName = lockInfo.getTargetName();
        this.reason = lockInfo.getReason();

        if (owner != null) {
            this.owner = new LockUserView(owner.getName(), owner.getDisplayName());
        }
    }
}
