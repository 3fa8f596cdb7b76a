/*
 * Represents an issue type by numeric id and name inside a category view, built from a Jira
 * IssueType or bound by JAXB.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show;

import com.atlassian.jira.issue.issuetype.IssueType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class CategoryIssueTypeViewEntity {
    @XmlElement
    private long id;

    @XmlElement
    private String name;

    public CategoryIssueTypeViewEntity() {
    }

    CategoryIssueTypeViewEntity(IssueType issueType) {
        // IssueType ids are strings, so Long.valueOf throws NumberFormatException for a
        // non-numeric one.
        this.id = Long.valueOf(issueType.getId());
        this.name = issueType.getName();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
