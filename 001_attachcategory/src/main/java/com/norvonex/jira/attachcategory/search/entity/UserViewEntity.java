/*
 * XML root element exposing a user's key, user name and display name as elements. All three are
 * set once through the constructor and never changed afterward.
 */
package com.norvonex.jira.attachcategory.search.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserViewEntity {

    @XmlElement
    private String key;

    @XmlElement
    private String name;

    @XmlElement
    private String displayName;

    public UserViewEntity(String key, String name, String displayName) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
    }

}
