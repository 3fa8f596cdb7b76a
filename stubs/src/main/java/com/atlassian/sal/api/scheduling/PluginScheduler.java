package com.atlassian.sal.api.scheduling;

import java.util.Date;
import java.util.Map;

/* Stand-in for SAL's PluginScheduler (stubs/). */
public interface PluginScheduler {
    void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime, long repeatInterval);

    void unscheduleJob(String jobKey);
}
