/*
 * Pairs a last-modified time in epoch milliseconds, as given by Date.getTime() in the preview,
 * with an optional user record.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.preview;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class SchemeLastModified {
    @XmlElement
    private long ts;

    @XmlElement
    private SchemeLastModifiedUser user;

    public SchemeLastModified(long ts, SchemeLastModifiedUser user) {
        this.ts = ts;
        this.user = user;
    }

    /**
     * Leaves user null for schemes with no recorded modifying user.
     */
    public SchemeLastModified(long ts) {
        this.ts = ts;
    }

    public long getTs() {
        return ts;
    }

    public SchemeLastModifiedUser getUser() {
        return user;
    }
}
