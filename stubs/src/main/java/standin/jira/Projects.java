/*
 * Keeps projects by id and issue types and statuses by lower-cased name, each numbered in order of
 * first request.
 */
package standin.jira;

import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/* Projects, issue types and statuses of the Jira stand-in. */
public class Projects implements ProjectManager, IssueTypeSchemeManager {
    private final Map<Long, HostProject> projects = new ConcurrentHashMap<>();
    private final Map<String, HostIssueType> issueTypes = new ConcurrentHashMap<>();
    private final Map<String, HostIssueType> statuses = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);

    public HostProject addProject(String key, String name, HostUser lead, List<String> issueTypeNames) {
        HostProject project = new HostProject(ids.getAndIncrement(), key.toUpperCase(), name, lead);
        for (String typeName : issueTypeNames) {
            project.getIssueTypes().add(issueType(typeName));
        }
        projects.put(project.getId(), project);
        return project;
    }

    public HostIssueType issueType(String name) {
        return issueTypes.computeIfAbsent(name.toLowerCase(), n -> new HostIssueType(String.valueOf(issueTypes.size() + 1), name));
    }

    public HostIssueType status(String name) {
        return statuses.computeIfAbsent(name.toLowerCase(), n -> new HostIssueType(String.valueOf(statuses.size() + 1), name));
    }

    public Collection<HostProject> getProjects() {
        List<HostProject> list = new ArrayList<>(projects.values());
        list.sort((a, b) -> a.getId().compareTo(b.getId()));
        return list;
    }

    public HostProject getProject(Long id) {
        return id == null ? null : projects.get(id);
    }

    @Override
    public HostProject getProjectObjByKey(String projectKey) {
        for (HostProject project : projects.values()) {
            if (project.getKey().equalsIgnoreCase(projectKey)) {
                return project;
            }
        }
        return null;
    }

    @Override
    public HostProject getProjectByCurrentKey(String projectKey) {
        return getProjectObjByKey(projectKey);
    }

    @Override
    public HostProject getProjectObj(Long id) {
        return getProject(id);
    }

    @Override
    public List<Project> getProjectObjects() {
        return new ArrayList<Project>(getProjects());
    }

    @Override
    public List<Project> convertToProjectObjects(Collection<Long> projectIds) {
        List<Project> list = new ArrayList<>();
        for (Long id : projectIds) {
            HostProject project = getProject(id);
            if (project != null) {
                list.add(project);
            }
        }
        return list;
    }

    @Override
    public long getProjectCount() {
        return projects.size();
    }

    @Override
    public IssueType getDefaultIssueType(Project project) {
        List<IssueType> types = ((HostProject) project).getIssueTypes();
        return types.isEmpty() ? null : types.get(0);
    }
}
