package com.atlassian.jira.security.roles;

/* Stand-in for Jira's ProjectRole (stubs/). */
public interface ProjectRole {
    Long getId();

    String getName();

    String getDescription();
}
