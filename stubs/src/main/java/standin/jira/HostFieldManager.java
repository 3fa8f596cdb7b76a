package standin.jira;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.LinkedHashMap;
import java.util.Map;

/* Fields of the Jira stand-in by id: the system fields its issues have (HostIssue), under Jira's ids and names, and the
   custom fields ("customfield_10000", ...). */
public class HostFieldManager implements FieldManager {
    private final Map<String, Field> systemFields = new LinkedHashMap<>();
    private final CustomFields customFields;

    public HostFieldManager(CustomFields customFields) {
        this.customFields = customFields;
        String[][] fields = {{"project", "Project"}, {"issuetype", "Issue Type"}, {"summary", "Summary"}, {"description", "Description"},
                {"reporter", "Reporter"}, {"assignee", "Assignee"}, {"status", "Status"}, {"created", "Created"}, {"updated", "Updated"}};
        for (String[] field : fields) {
            systemFields.put(field[0], new HostField(field[0], field[1]));
        }
    }

    @Override
    public Field getField(String id) {
        Field field = id == null ? null : systemFields.get(id);
        return field != null || id == null ? field : customFields.getCustomField(id);
    }
}
