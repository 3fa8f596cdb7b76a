package com.atlassian.jira.service.util;

import java.util.LinkedHashMap;
import java.util.Map;

/* Stand-in for Jira's ServiceUtils (stubs/): a service's "key1=value1,key2=value2" parameter string as a map. */
public final class ServiceUtils {
    private ServiceUtils() {
    }

    public static Map<String, String> getParameterMap(String params) {
        Map<String, String> map = new LinkedHashMap<>();
        if (params == null) {
            return map;
        }
        for (String pair : params.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            } else if (!pair.trim().isEmpty()) {
                map.put(pair.trim(), "");
            }
        }
        return map;
    }
}
