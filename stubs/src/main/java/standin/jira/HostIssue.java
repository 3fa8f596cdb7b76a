package standin.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/* An issue of the Jira stand-in. IssueManager hands out copies; updateIssue stores a copy back, as Jira does. */
public class HostIssue implements MutableIssue {
    private Long id;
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

    void setId(Long id) {
        this.id = id;
    }

    void setKey(String key) {
        this.key = key;
    }

    public HostProject getProjectObject() {
        return project;
    }

    public Long getProjectId() {
        return project.getId();
    }

    public String getIssueTypeId() {
        return issueType == null ? null : issueType.getId();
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

    public IssueRenderContext getIssueRenderContext() {
        return new IssueRenderContext(this);
    }

    /* the issue's row: id, pkey, project, issuetype, summary, description, reporter, assignee (user keys), created, updated */
    public GenericValue getGenericValue() {
        // The row holds only these ten fields; Jira's own issue GenericValue also carries others,
        // such as priority and resolution, which this row lacks.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", id);
        fields.put("pkey", key);
        fields.put("project", project.getId());
        fields.put("issuetype", getIssueTypeId());
        fields.put("summary", summary);
        fields.put("description", description);
        fields.put("reporter", reporter == null ? null : reporter.getKey());
        fields.put("assignee", assignee == null ? null : assignee.getKey());
        fields.put("created", created);
        fields.put("updated", updated);
        return new GenericValue("Issue", fields);
    }

    /* stores this copy's fields as the issue's, without an event */
    public void store() {
        ComponentAccessor.getComponent(IssueManager.class).updateIssue(null, this, EventDispatchOption.DO_NOT_DISPATCH, false);
    }

    @Override
    public String toString() {
        return key;
    }
}
