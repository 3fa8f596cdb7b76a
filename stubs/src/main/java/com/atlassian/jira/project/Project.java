/*
 * Only a few of the getters of Jira's Project interface are declared.
 */
package com.atlassian.jira.project;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

import java.util.Collection;

/* Stand-in for Jira's Project (stubs/). */
public interface Project {
    Long getId();

    String getKey();

    String getName();

    ApplicationUser getProjectLead();

    Collection<IssueType> getIssueTypes();

    GenericValue getGenericValue();
}
