/*
 * JAXB view joining a lock attempt's success flag with its lock details; package-private, so built
 * by LockViewFactory in this package.
 */
package com.norvonex.jira.attachcategory.lock.rest.view;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
class LockResultView {

    @XmlElement
    Boolean status;

    @XmlElement
    LockInfoView lockInfo;

    LockResultView(Boolean status,
                   LockInfoView lockInfo) {

        this.status = status;
        this.lockInfo = lockInfo;
    }
}
