/*
 * Copies an ApplicationUser's key, display name and email into plain strings for the preview's
 * last-modified record.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.preview;

import com.atlassian.jira.user.ApplicationUser;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SchemeLastModifiedUser {
    @XmlElement
    private String key;

    @XmlElement
    private String displayName;

    @XmlElement
    private String email;

    public SchemeLastModifiedUser(ApplicationUser user) {
        // A null user yields empty strings rather than nulls, so the serialized fields stay
        // present but blank.
        if (user != null) {
            this.key = user.getKey();
            this.displayName = user.getDisplayName();
            this.email = user.getEmailAddress();
        } else {
            this.key = "";
            this.displayName = "";
            this.email = "";
        }
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
