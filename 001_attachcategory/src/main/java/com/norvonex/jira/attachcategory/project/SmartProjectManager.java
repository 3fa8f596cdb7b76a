/*
 * Thin Spring component over Jira's ProjectManager that returns project data as plain maps and id
 * lists.
 */
package com.norvonex.jira.attachcategory.project;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartProjectManager {

    private ProjectManager projectManager;

    @Autowired
    public SmartProjectManager(@ComponentImport ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    /**
     * @return a new, modifiable map of all Jira projects: project id -> (project key, project name)
     */
    public Map<Long, Pair<String, String>> getProjectKeyAndNameById() {
        // LinkedHashMap keeps the order in which ProjectManager lists the projects; the map is
        // rebuilt on each call.
        Map<Long, Pair<String, String>> projectKeyAndNameById = new LinkedHashMap<>();
        for (Project project : projectManager.getProjectObjects()) {
            projectKeyAndNameById.put(project.getId(), Pair.of(project.getKey(), project.getName()));
        }
        return projectKeyAndNameById;
    }

    public List<Long> getProjectIssueTypeIds(long projectId) {
        Project project = projectManager.getProjectObj(projectId);
        // An unknown project id gives an immutable empty list, so callers must not add to it.
        if (project == null) {
            return Collections.emptyList();
        }
        // Jira issue type ids are strings and are parsed with Long.valueOf; for example, "10001"
        // becomes 10001L. A non-numeric id would throw NumberFormatException.
        return project.getIssueTypes().stream()
                .map(IssueType::getId)
                .map(Long::valueOf)
                .collect(Collectors.toList());
    }
}
