package standin.jira;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;

/* Issue types of the Jira stand-in by id: those of its projects. */
public class HostIssueTypeManager implements IssueTypeManager {
    private final Projects projects;

    public HostIssueTypeManager(Projects projects) {
        this.projects = projects;
    }

    @Override
    public IssueType getIssueType(String id) {
        for (HostProject project : projects.getProjects()) {
            for (IssueType type : project.getIssueTypes()) {
                if (type.getId().equals(id)) {
                    return type;
                }
            }
        }
        // An issue type that no project uses gives null in this stub, unlike Jira, which finds
        // every defined issue type by its id.
        return null;
    }
}
