package standin.host;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import standin.jira.CustomFields;
import standin.jira.HostAuthenticationContext;
import standin.jira.HostCustomField;
import standin.jira.HostIssue;
import standin.jira.HostProject;
import standin.jira.HostUser;
import standin.jira.Issues;
import standin.jira.Projects;
import standin.jira.SimpleErrorCollection;
import standin.jira.Users;

/* The few operations a user does in Jira that the plug-ins react to, in the shape of Jira's REST API (/rest/api/2):
   create and edit an issue (the custom fields' validation runs, the IssueEvent is fired), and, for administrators,
   add a user to a group and set a user property (jira.meta.<key>, as Jira's user administration does). */
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JiraRestApi {
    private final Users users;
    private final Projects projects;
    private final CustomFields customFields;
    private final Issues issues;
    private final HostAuthenticationContext authenticationContext;

    public JiraRestApi(Users users, Projects projects, CustomFields customFields, Issues issues, HostAuthenticationContext authenticationContext) {
        this.users = users;
        this.projects = projects;
        this.customFields = customFields;
        this.issues = issues;
        this.authenticationContext = authenticationContext;
    }

    @POST
    @Path("issue")
    @SuppressWarnings("unchecked")
    public Response createIssue(Map<String, Map<String, Object>> body) {
        Map<String, Object> fields = body.get("fields");
        HostProject project = projects.getProjectObjByKey((String) ((Map<String, Object>) fields.get("project")).get("key"));
        if (project == null) {
            return errors(Collections.singletonMap("project", "project is required"));
        }
        HostIssue issue = issues.newIssue(project, projects.issueType((String) ((Map<String, Object>) fields.get("issuetype")).get("name")),
                projects.status("Open"), new Date());
        issue.setReporter(user());
        SimpleErrorCollection errors = new SimpleErrorCollection();
        for (CustomField field : customFields.getCustomFieldObjects(issue)) {
            validate((HostCustomField) field, fields.get(field.getId()), errors);
        }
        Response invalid = apply(issue, fields, errors);
        if (invalid != null) {
            return invalid;
        }
        issues.store(issue, user());
        Map<String, Object> created = new LinkedHashMap<>();
        created.put("id", String.valueOf(issue.getId()));
        created.put("key", issue.getKey());
        return Response.status(Response.Status.CREATED).entity(created).build();
    }

    @PUT
    @Path("issue/{key}")
    public Response editIssue(@PathParam("key") String key, Map<String, Map<String, Object>> body) {
        HostIssue issue = issues.getIssueObject(key);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        Map<String, Object> fields = body.get("fields");
        SimpleErrorCollection errors = new SimpleErrorCollection();
        for (String id : fields.keySet()) {
            HostCustomField field = customFields.getCustomField(id);
            if (field != null) {
                validate(field, fields.get(id), errors);
            }
        }
        Response invalid = apply(issue, fields, errors);
        if (invalid != null) {
            return invalid;
        }
        issues.updateIssue(user(), issue, EventDispatchOption.ISSUE_UPDATED, false);
        return Response.noContent().build();
    }

    @POST
    @Path("group/user")
    public Response addUserToGroup(@QueryParam("groupname") String groupName, Map<String, String> body) {
        HostUser user = users.getUserByName(body.get("name"));
        if (!isAdministrator() || users.getGroup(groupName) == null || user == null) {
            return Response.status(isAdministrator() ? Response.Status.NOT_FOUND : Response.Status.FORBIDDEN).build();
        }
        users.addUserToGroup(user, groupName);
        return Response.status(Response.Status.CREATED).build();
    }

    @PUT
    @Path("user/properties/{property}")
    public Response setUserProperty(@QueryParam("username") String userName, @PathParam("property") String property, String value) {
        HostUser user = users.getUserByName(userName);
        if (!isAdministrator() || user == null) {
            return Response.status(isAdministrator() ? Response.Status.NOT_FOUND : Response.Status.FORBIDDEN).build();
        }
        user.getProperties().setString("jira.meta." + property, value.replaceAll("^\"|\"$", ""));
        return Response.noContent().build();
    }

    private Response apply(HostIssue issue, Map<String, Object> fields, SimpleErrorCollection errors) {
        if (fields.containsKey("summary")) {
            issue.setSummary((String) fields.get("summary"));
        }
        if (issue.getSummary() == null || issue.getSummary().trim().isEmpty()) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        if (fields.containsKey("description")) {
            issue.setDescription((String) fields.get("description"));
        }
        if (errors.hasAnyErrors()) {
            return errors(errors.getErrors());
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            HostCustomField customField = customFields.getCustomField(field.getKey());
            if (customField != null) {
                issue.setCustomFieldValue(customField, field.getValue());
            }
        }
        return null;
    }

    private static void validate(final HostCustomField field, final Object value, SimpleErrorCollection errors) {
        field.getCustomFieldType().validateFromParams(new CustomFieldParams() {
            public CustomField getCustomField() {
                return field;
            }

            public Object getFirstValueForNullKey() {
                return value;
            }
        }, errors, null);
    }

    private static Response errors(Map<String, String> errors) {
        return Response.status(Response.Status.BAD_REQUEST).entity(Collections.singletonMap("errors", errors)).build();
    }

    private HostUser user() {
        return (HostUser) authenticationContext.getUser();
    }

    private boolean isAdministrator() {
        return user() != null && user().getGroups().contains("jira-administrators");
    }
}
