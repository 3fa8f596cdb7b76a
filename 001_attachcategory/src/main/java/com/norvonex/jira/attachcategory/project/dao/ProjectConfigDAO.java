/*
 * Defines the operations for creating, reading and saving per-project category configuration,
 * including batch lookup by project ids, adding a category by name and copying a configuration
 * into another project, with each call run in a transaction.
 */
package com.norvonex.jira.attachcategory.project.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.project.entity.ProjectConfig;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Transactional
public interface ProjectConfigDAO {

    ProjectConfig createProjectConfig(long projectId);
    Optional<ProjectConfig> getProjectConfigOptional(long projectId);
    Map<Long, ProjectConfig> getProjectConfigsByProjectIds(Collection<Long> projectIds);
    void saveProjectConfig(long projectId, ProjectConfig projectConfig);
    /**
     * Returns the id of the new category, or of an existing category with the same name.
     */
    int addCategory(long projectId, String categoryName, List<String> groupNames, List<Long> roleIds, List<Long> issueTypeIds, List<String> userKeys);
    void importConfig(long sourceProjectId, long targetProjectId, ProjectConfig projectConfig);
    
}
