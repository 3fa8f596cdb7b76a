package com.atlassian.jira.issue.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/* Stand-in for Jira's IssueSecuritySchemeManager (stubs/). */
public interface IssueSecuritySchemeManager {
    boolean hasSecurityLevelAccess(Issue issue, ApplicationUser user);
}
