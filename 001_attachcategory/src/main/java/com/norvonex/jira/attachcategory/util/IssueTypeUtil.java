package com.norvonex.jira.attachcategory.util;

import com.atlassian.jira.issue.Issue;

public final class IssueTypeUtil {

    private IssueTypeUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * @param issue the issue
     * @return the id of the issue's type as a number
     */
    public static long getIssueTypeId(Issue issue) {
        return Long.parseLong(issue.getIssueTypeId());
    }
}
