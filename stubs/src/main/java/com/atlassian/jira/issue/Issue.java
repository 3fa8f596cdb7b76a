package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

import java.sql.Timestamp;

/* Stand-in for Jira's Issue (stubs/). */
public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    String getDescription();

    Timestamp getCreated();

    Status getStatusObject();

    Project getProjectObject();

    Object getCustomFieldValue(CustomField customField);
}
