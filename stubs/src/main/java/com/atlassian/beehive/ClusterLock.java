package com.atlassian.beehive;

/* Stand-in for Beehive's ClusterLock (stubs/). */
public interface ClusterLock {
    boolean tryLock();

    void unlock();
}
