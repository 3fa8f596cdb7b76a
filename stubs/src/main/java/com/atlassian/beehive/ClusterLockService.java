package com.atlassian.beehive;

/* Stand-in for Beehive's ClusterLockService (stubs/): a named lock shared by the cluster's nodes. */
public interface ClusterLockService {
    ClusterLock getLockForName(String lockName);
}
