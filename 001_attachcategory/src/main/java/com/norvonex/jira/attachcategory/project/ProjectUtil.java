/*
 * Static helper telling whether a Jira project is of the service desk type, read from the
 * project's generic value.
 */
package com.norvonex.jira.attachcategory.project;

import com.atlassian.jira.project.Project;

import org.ofbiz.core.entity.GenericValue;

public final class ProjectUtil {

    private static final String PROJECT_TYPE_FIELD = "projecttype";
    private static final String SERVICE_DESK_PROJECT_TYPE = "service_desk";

    private ProjectUtil() {
        throw new IllegalAccessError("Utility class");
    }

    public static boolean isServiceDeskProject(Project project) {
        if (project == null) {
            return false;
        }
        GenericValue values = project.getGenericValue();
        // A null project, a missing generic value or a missing projecttype field all answer false
        // rather than throwing.
        if (values == null || !values.containsKey(PROJECT_TYPE_FIELD)) {
            return false;
        }
        return SERVICE_DESK_PROJECT_TYPE.equals(values.get(PROJECT_TYPE_FIELD));
    }
}
