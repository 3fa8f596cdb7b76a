package com.atlassian.jira.cluster;

/* Stand-in for Jira's ClusterManager (stubs/). */
public interface ClusterManager {
    boolean isClustered();
}
