package standin.jira;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Custom fields of the Jira stand-in and the custom field types plug-ins register; plain text fields use the host's text type. */
public class CustomFields implements CustomFieldManager, CustomFieldValuePersister, GenericConfigManager {
    private final List<HostCustomField> fields = new ArrayList<>();
    private final Map<String, CustomFieldType> types = new ConcurrentHashMap<>();
    private final CustomFieldType textType = new RenderableTextCFType(this, this);

    public synchronized HostCustomField addCustomField(String name, String typeKey) {
        HostCustomField field = new HostCustomField("customfield_" + (10000 + fields.size()), name, typeKey, this);
        fields.add(field);
        return field;
    }

    public void registerType(String typeKey, CustomFieldType type) {
        types.put(typeKey, type);
    }

    CustomFieldType getType(String typeKey) {
        return types.getOrDefault(typeKey, textType);
    }

    public synchronized HostCustomField getCustomField(String id) {
        for (HostCustomField field : fields) {
            if (field.getId().equals(id)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public synchronized CustomField getCustomFieldObjectByName(String customFieldName) {
        for (HostCustomField field : fields) {
            if (field.getName().equals(customFieldName)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public synchronized List<CustomField> getCustomFieldObjects(Issue issue) {
        List<CustomField> inContext = new ArrayList<>();
        for (HostCustomField field : fields) {
            if (field.isInProject((HostProject) issue.getProjectObject())) {
                inContext.add(field);
            }
        }
        return inContext;
    }
}
