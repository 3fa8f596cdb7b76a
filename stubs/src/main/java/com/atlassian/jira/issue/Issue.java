package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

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

    Long getProjectId();

    IssueType getIssueTypeObject();

    String getIssueTypeId();

    ApplicationUser getReporter();

    ApplicationUser getAssignee();

    Object getCustomFieldValue(CustomField customField);

    IssueRenderContext getIssueRenderContext();

    GenericValue getGenericValue();
}
