package standin.jira;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

/* A custom field of the Jira stand-in: its type is looked up by type key, so a plug-in's type serves once it is loaded. */
public class HostCustomField implements CustomField {
    private final String id;
    private final String name;
    private final String typeKey;
    private final CustomFields customFields;
    private final java.util.Set<String> projectKeys = new java.util.HashSet<>();

    HostCustomField(String id, String name, String typeKey, CustomFields customFields) {
        this.id = id;
        this.name = name;
        this.typeKey = typeKey;
        this.customFields = customFields;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTypeKey() {
        return typeKey;
    }

    /* the projects the field is used in (its context); none: every project */
    public java.util.Set<String> getProjectKeys() {
        return projectKeys;
    }

    boolean isInProject(HostProject project) {
        return projectKeys.isEmpty() || projectKeys.contains(project.getKey());
    }

    public CustomFieldType getCustomFieldType() {
        return customFields.getType(typeKey);
    }

    @Override
    public String toString() {
        return name;
    }
}
