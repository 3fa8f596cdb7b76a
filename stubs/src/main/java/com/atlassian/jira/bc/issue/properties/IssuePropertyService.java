package com.atlassian.jira.bc.issue.properties;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's IssuePropertyService (stubs/): sets a JSON property on an issue, checked first. */
public interface IssuePropertyService extends EntityPropertyService {
    SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long issueId, PropertyInput propertyInput);

    void setProperty(ApplicationUser user, SetPropertyValidationResult validationResult);
}
