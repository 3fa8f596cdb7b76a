/*
 * Custom fields get ids "customfield_10000" upward by their position in the list; a type key that
 * was never registered gets a text type made on first request and reused afterwards.
 */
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
    private final Map<String, RenderableTextCFType> textTypes = new ConcurrentHashMap<>();

    public synchronized HostCustomField addCustomField(String name, String typeKey) {
        HostCustomField field = new HostCustomField("customfield_" + (10000 + fields.size()), name, typeKey, this);
        fields.add(field);
        return field;
    }

    public void registerType(String typeKey, CustomFieldType type) {
        if (type instanceof RenderableTextCFType) {
            ((RenderableTextCFType) type).setKey(typeKey);
        }
        types.put(typeKey, type);
    }

    /* a registered type, else the host's text type under that key */
    CustomFieldType getType(String typeKey) {
        CustomFieldType type = types.get(typeKey);
        return type != null ? type : textTypes.computeIfAbsent(typeKey, key -> {
            RenderableTextCFType textType = new RenderableTextCFType(this, this);
            textType.setKey(key);
            return textType;
        });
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
    public synchronized List<CustomField> getCustomFieldObjects() {
        return new ArrayList<CustomField>(fields);
    }

    @Override
    public synchronized List<CustomField> getCustomFieldObjects(Issue issue) {
        List<CustomField> inContext = new ArrayList<>();
        for (HostCustomField field : fields) {
            // Only the project decides the context here; Jira's field contexts can also be limited
            // to issue types, which this stub ignores.
            if (field.isInProject((HostProject) issue.getProjectObject())) {
                inContext.add(field);
            }
        }
        return inContext;
    }
}
