/*
 * Holds a project's fixed fields beside its issue types and role members, which other classes fill
 * in place through the getters.
 */
package standin.jira;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* A project of the Jira stand-in: key, name, lead, issue types and role members (role name to user keys). Its project
   type is "software" unless set. */
public class HostProject implements Project {
    private final Long id;
    private final String key;
    private final String name;
    private final HostUser lead;
    private final List<IssueType> issueTypes = new ArrayList<>();
    private final Map<String, Set<String>> roleMembers = new LinkedHashMap<>();
    private long issueCounter;
    private final String projectType = "software";

    public HostProject(Long id, String key, String name, HostUser lead) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.lead = lead;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public HostUser getProjectLead() {
        return lead;
    }

    public List<IssueType> getIssueTypes() {
        return issueTypes;
    }

    public String getProjectType() {
        return projectType;
    }

    /* the project's row: id, pkey, pname, lead (user key), projecttype */
    public GenericValue getGenericValue() {
        // Only these five fields; Jira's project rows carry more, such as description and url.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", id);
        fields.put("pkey", key);
        fields.put("pname", name);
        fields.put("lead", lead == null ? null : lead.getKey());
        fields.put("projecttype", projectType);
        return new GenericValue("Project", fields);
    }

    public Map<String, Set<String>> getRoleMembers() {
        return roleMembers;
    }

    synchronized String nextIssueKey() {
        return key + "-" + (++issueCounter);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostProject && ((HostProject) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
