/*
 * XML-bound copy of a Jira user's key, user name and display name. The package-private constructor
 * reads all three from an ApplicationUser once. The public no-argument constructor leaves them
 * null, for use by JAXB.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show.restrictions;

import com.atlassian.jira.user.ApplicationUser;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestrictionUserViewEntity {

    @XmlElement
    private String key;

    @XmlElement
    private String name;

    @XmlElement
    private String displayName;

    public RestrictionUserViewEntity() {
    }

    RestrictionUserViewEntity(ApplicationUser user) {
        this.key = user.getKey();
        this.name = user.getName();
        this.displayName = user.getDisplayName();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

}
