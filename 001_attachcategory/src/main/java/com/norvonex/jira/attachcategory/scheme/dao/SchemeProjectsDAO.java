/*
 * Declares reading the project IDs assigned to schemes, overall, per scheme or grouped by scheme
 * ID, and changing those assignments with the acting user's key.
 */
package com.norvonex.jira.attachcategory.scheme.dao;

import java.util.Collection;
import java.util.Map;

public interface SchemeProjectsDAO {
    Collection<Long> getProjectIds();

    Collection<Long> getSchemeProjectIds(int schemeId);

    Map<Integer, Collection<Long>> getProjectIdsBySchemeId();

    boolean assignProjectIdWithScheme(int schemeId, long jiraProjectId, String lastModifiedUserKey);

    void makeProjectUnassigned(long jiraProjectId, String lastModifiedUserKey);

    boolean updateSchemeProjectIds(int schemeId, Collection<Long> jiraProjectIds, String lastModifiedUserKey);
}
