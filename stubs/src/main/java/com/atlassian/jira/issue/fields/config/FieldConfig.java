package com.atlassian.jira.issue.fields.config;

/* Stand-in for Jira's FieldConfig (stubs/). */
public interface FieldConfig {
}
