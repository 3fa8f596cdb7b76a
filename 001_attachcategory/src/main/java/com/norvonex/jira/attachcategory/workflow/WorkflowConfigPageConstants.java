/*
 * Reads the filter type and the filter value from a workflow args map, giving an empty string when
 * a key is absent.
 */
package com.norvonex.jira.attachcategory.workflow;

import java.util.Map;

final class WorkflowConfigPageConstants {

    public static final String KEYWORDS = "keywords";
    public static final String REGEX = "regex";

    public static String getFilterType(Map args) {
        return args.containsKey("filter") ? (String) args.get("filter") : "";
    }

    public static String getFilterValue(Map args) {
        return args.containsKey("filterValue") ? (String) args.get("filterValue") : "";
    }
}
