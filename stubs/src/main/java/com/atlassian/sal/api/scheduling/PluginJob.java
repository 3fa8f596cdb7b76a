package com.atlassian.sal.api.scheduling;

import java.util.Map;

/* Stand-in for SAL's PluginJob (stubs/). */
public interface PluginJob {
    void execute(Map<String, Object> jobDataMap);
}
