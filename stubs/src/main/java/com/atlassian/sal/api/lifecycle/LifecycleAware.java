package com.atlassian.sal.api.lifecycle;

/* Stand-in for SAL's LifecycleAware (stubs/). */
public interface LifecycleAware {
    void onStart();
}
