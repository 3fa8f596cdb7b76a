package com.atlassian.jira.project;

/* Stand-in for Jira's Project (stubs/). */
public interface Project {
    Long getId();

    String getKey();

    String getName();
}
