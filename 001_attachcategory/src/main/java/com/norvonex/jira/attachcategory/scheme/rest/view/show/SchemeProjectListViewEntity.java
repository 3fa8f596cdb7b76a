/*
 * Reduces a scheme to its name and the Jira project ids it holds for a response body; only the
 * constructor sets the fields.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show;

import com.norvonex.jira.attachcategory.scheme.dto.entity.Scheme;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class SchemeProjectListViewEntity {
    @XmlElement
    private String schemeName;

    @XmlElement
    private Collection<Long> jiraProjectIds;

    public SchemeProjectListViewEntity(Scheme scheme) {
        this.schemeName = scheme.getName();
        this.jiraProjectIds = scheme.getProjectIds();
    }
}
