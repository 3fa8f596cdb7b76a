/*
 * Mutable configuration for one attachment category. Its id and default flag have no setters, so
 * they stay fixed once constructed.
 */
package com.norvonex.jira.attachcategory.facade.entity.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.List;

public interface CategoryConfig {

    Integer getId();

    boolean isDefault();

    String getName();

    void setName(String name);

    List<IssueType> getIssueTypes();

    void setIssueTypes(List<IssueType> list);

    AccessRestrictions getAccessRestrictions();

    void setAccessRestrictions(AccessRestrictions accessRestrictions);

    AutoDistribution getAutoDistribution();

    void setAutoDistribution(AutoDistribution autoDistribution);
}
