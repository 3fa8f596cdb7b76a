package standin.jira;

import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/* Issue entity properties of the Jira stand-in: a JSON value per issue and key. Setting one needs the Edit Issues
   permission, a key of at most 255 characters and a valid JSON value of at most 32768 characters, as in Jira. */
public class IssueProperties implements IssuePropertyService {
    private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);
    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();
    private final Issues issues;
    private final PermissionManager permissionManager;

    public IssueProperties(Issues issues, PermissionManager permissionManager) {
        this.issues = issues;
        this.permissionManager = permissionManager;
    }

    @Override
    public SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long issueId, PropertyInput propertyInput) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        HostIssue issue = issueId == null ? null : issues.getIssueObject(issueId);
        String key = propertyInput == null ? null : propertyInput.getPropertyKey();
        String value = propertyInput == null ? null : propertyInput.getPropertyValue();
        if (issue == null) {
            errors.addErrorMessage("Issue with id " + issueId + " does not exist.");
        } else if (!permissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, issue, user)) {
            errors.addErrorMessage("You do not have permission to edit issue " + issue.getKey() + ".");
        } else if (key == null || key.trim().isEmpty()) {
            errors.addError("propertyKey", "The property key must not be empty.");
        } else if (key.length() > 255) {
            errors.addError("propertyKey", "The property key is longer than 255 characters.");
        } else if (value == null || !isJson(value)) {
            errors.addError("propertyValue", "The property value is not valid JSON.");
        } else if (value.length() > 32768) {
            errors.addError("propertyValue", "The property value is longer than 32768 characters.");
        }
        return new SetPropertyValidationResult(errors, issueId, propertyInput);
    }

    @Override
    public void setProperty(ApplicationUser user, SetPropertyValidationResult validationResult) {
        if (validationResult == null || !validationResult.isValid()) {
            throw new IllegalStateException("Cannot set an issue property that did not pass validation");
        }
        PropertyInput input = validationResult.getPropertyInput();
        properties.computeIfAbsent(validationResult.getEntityId(), id -> new ConcurrentHashMap<>()).put(input.getPropertyKey(), input.getPropertyValue());
    }

    /* the JSON value of the issue's property, or null */
    public String getProperty(Long issueId, String key) {
        Map<String, String> issueProperties = issueId == null ? null : properties.get(issueId);
        return issueProperties == null || key == null ? null : issueProperties.get(key);
    }

    /* all properties of the issue, key to JSON value */
    public Map<String, String> getProperties(Long issueId) {
        Map<String, String> issueProperties = issueId == null ? null : properties.get(issueId);
        return issueProperties == null ? new TreeMap<>() : new TreeMap<>(issueProperties);
    }

    private static boolean isJson(String value) {
        try (JsonReader reader = new JsonReader(new StringReader(value))) {
            reader.setLenient(false);
            JSON.read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
