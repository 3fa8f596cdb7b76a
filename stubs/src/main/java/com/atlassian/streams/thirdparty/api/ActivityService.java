package com.atlassian.streams.thirdparty.api;

/* Stand-in for Activity Streams' third-party ActivityService (stubs/): stores an activity of another application. */
public interface ActivityService {
    Activity postActivity(Activity activity);
}
