package standin.jira;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/* An issue of the Jira stand-in. IssueManager hands out copies; updateIssue stores a copy back, as Jira does. */
public class HostIssue implements MutableIssue {
    private final Long id;
    private String key;
    private final HostProject project;
    private IssueType issueType;
    private String summary;
    private String description;
    private HostUser reporter;
    private HostUser assignee;
    private Status status;
    private Timestamp created;
    private Timestamp updated;
    private final Map<String, Object> customFieldValues = new HashMap<>();

    public HostIssue(Long id, String key, HostProject project, IssueType issueType, Status status, Timestamp created) {
        this.id = id;
        this.key = key;
        this.project = project;
        this.issueType = issueType;
        this.status = status;
        this.created = created;
        this.updated = created;
    }

    HostIssue copy() {
        HostIssue copy = new HostIssue(id, key, project, issueType, status, created);
        copy.summary = summary;
        copy.description = description;
        copy.reporter = reporter;
        copy.assignee = assignee;
        copy.updated = updated;
        copy.customFieldValues.putAll(customFieldValues);
        return copy;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
    }

    public HostProject getProjectObject() {
        return project;
    }

    public IssueType getIssueTypeObject() {
        return issueType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public HostUser getReporter() {
        return reporter;
    }

    public void setReporter(HostUser reporter) {
        this.reporter = reporter;
    }

    public HostUser getAssignee() {
        return assignee;
    }

    public void setAssignee(HostUser assignee) {
        this.assignee = assignee;
    }

    public Status getStatusObject() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    public Object getCustomFieldValue(CustomField customField) {
        return customFieldValues.get(customField.getId());
    }

    public void setCustomFieldValue(CustomField customField, Object value) {
        customFieldValues.put(customField.getId(), value);
    }

    @Override
    public String toString() {
        return key;
    }
}
