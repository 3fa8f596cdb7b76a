package com.atlassian.jira.issue.comments;

import java.util.Date;

/* Stand-in for Jira's MutableComment (stubs/). */
public interface MutableComment extends Comment {
    void setBody(String body);

    void setUpdated(Date updated);
}
