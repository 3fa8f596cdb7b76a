/*
 * Static helpers that read string values from a workflow arguments map, turning a missing key into
 * an empty string.
 */
package com.norvonex.jira.attachcategory.workflow;

import com.atlassian.jira.exception.DataAccessException;

import java.util.Map;

public class WorkflowUtil {
    private WorkflowUtil() {
        throw new IllegalAccessError("Utility class");
    }

    public static String getParam(final Map map, final String key) throws DataAccessException {
        return map.containsKey(key) ? (String) map.get(key) : "";
    }

    public static boolean getBooleanParam(final Map map, final String key) throws DataAccessException {
        // Only "on", in any letter case, counts as true, so a missing key reads as false.
        return "on".equalsIgnoreCase(getParam(map, key));
    }
}
