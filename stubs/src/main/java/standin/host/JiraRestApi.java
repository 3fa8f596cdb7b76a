package standin.host;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

import standin.jira.Attachments;
import standin.jira.Comments;
import standin.jira.CustomFields;
import standin.jira.HostAttachment;
import standin.jira.HostAuthenticationContext;
import standin.jira.HostCustomField;
import standin.jira.HostEventPublisher;
import standin.jira.HostIssue;
import standin.jira.HostPermissions;
import standin.jira.HostProject;
import standin.jira.HostUser;
import standin.jira.Issues;
import standin.jira.Projects;
import standin.jira.SimpleErrorCollection;
import standin.jira.Users;

/* The few operations a user does in Jira that the plug-ins react to, in the shape of Jira's REST API (/rest/api/2):
   create (optionally with files) and edit an issue (the custom fields' validation runs, the IssueEvent is fired),
   attach files, add a comment, run a workflow transition (its validators run; so do those of the initial transition
   before an issue is created), and, for administrators,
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
    private final Attachments attachments;
    private final Comments comments;
    private final HostPermissions permissionManager;
    private final HostEventPublisher eventPublisher;
    private final Workflows workflows;

    public JiraRestApi(Users users, Projects projects, CustomFields customFields, Issues issues, HostAuthenticationContext authenticationContext,
                       Attachments attachments, Comments comments, HostPermissions permissionManager, HostEventPublisher eventPublisher,
                       Workflows workflows) {
        this.users = users;
        this.projects = projects;
        this.customFields = customFields;
        this.issues = issues;
        this.authenticationContext = authenticationContext;
        this.attachments = attachments;
        this.comments = comments;
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
        this.workflows = workflows;
    }

    /* the create dialog with files: part "issue" holds the JSON of createIssue, each part "file" a file attached as the
       issue is created, before the issue created event */
    @POST
    @Path("issue")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @SuppressWarnings("unchecked")
    public Response createIssueWithFiles(@Context HttpServletRequest request) throws Exception {
        Collection<Part> parts = parts(request);
        Map<String, Map<String, Object>> body = null;
        for (Part part : parts) {
            if (part.getName().equals("issue")) {
                body = new ObjectMapper().readValue(part.getInputStream(), Map.class);
            }
        }
        HostIssue[] created = new HostIssue[1];
        Response response = create(body, issue -> {
            created[0] = issues.store(issue, null);
            for (Part part : parts) {
                if (part.getName().equals("file")) {
                    attachments.attachToNewIssue(created[0], part.getSubmittedFileName(), part.getContentType(), part.getInputStream(), user());
                }
            }
            eventPublisher.publish(new IssueEvent(issues.getIssueObject(created[0].getId()), user(), EventType.ISSUE_CREATED_ID));
        });
        return response;
    }

    /* attaches each part "file" to the issue (Jira's "attach files"), firing the issue updated event of an upload */
    @POST
    @Path("issue/{key}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response attachFiles(@PathParam("key") String key, @Context HttpServletRequest request) throws Exception {
        // No X-Atlassian-Token header is required here, unlike Jira, which rejects an attachment
        // upload without it.
        HostIssue issue = issues.getIssueObject(key);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (!permissionManager.hasPermission(ProjectPermissions.CREATE_ATTACHMENTS, issue, user())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        List<Map<String, Object>> attached = new ArrayList<>();
        for (Part part : parts(request)) {
            if (part.getName().equals("file")) {
                HostAttachment attachment = attachments.attach(issue, part.getSubmittedFileName(), part.getContentType(), part.getInputStream(), user());
                // Each entry carries only id and filename, where Jira returns the whole attachment
                // with author, size, MIME type and content link.
                Map<String, Object> view = new LinkedHashMap<>();
                view.put("id", attachment.getId());
                view.put("filename", attachment.getFilename());
                attached.add(view);
            }
        }
        return Response.ok(attached).build();
    }

    @POST
    @Path("issue/{key}/comment")
    public Response addComment(@PathParam("key") String key, Map<String, String> body) {
        HostIssue issue = issues.getIssueObject(key);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (!permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, issue, user())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Nothing checks that the body is present or non-empty and no visibility is read; Jira
        // refuses an empty comment and returns the whole comment, not only its id.
        Comment comment = comments.create(issue, user(), body.get("body"), true);
        return Response.status(Response.Status.CREATED).entity(Collections.singletonMap("id", comment.getId())).build();
    }

    private interface Storing {
        void store(HostIssue issue) throws Exception;
    }

    private static Collection<Part> parts(HttpServletRequest request) throws Exception {
        request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        return request.getParts();
    }

    @POST
    @Path("issue")
    @SuppressWarnings("unchecked")
    public Response createIssue(Map<String, Map<String, Object>> body) throws Exception {
        // No create permission is checked, while Jira refuses a user who lacks it.
        return create(body, issue -> issues.store(issue, user()));
    }

    @SuppressWarnings("unchecked")
    private Response create(Map<String, Map<String, Object>> body, Storing storing) throws Exception {
        Map<String, Object> fields = body.get("fields");
        HostProject project = projects.getProjectObjByKey((String) ((Map<String, Object>) fields.get("project")).get("key"));
        if (project == null) {
            return errors(Collections.singletonMap("project", "project is required"));
        }
        HostIssue issue = issues.newIssue(project, projects.issueType((String) ((Map<String, Object>) fields.get("issuetype")).get("name")),
                projects.status("Open"), new Date());
        // The reporter is always the caller, and a reporter field in the body is ignored.
        issue.setReporter(user());
        SimpleErrorCollection errors = new SimpleErrorCollection();
        for (CustomField field : customFields.getCustomFieldObjects(issue)) {
            validate((HostCustomField) field, fields.get(field.getId()), errors);
        }
        Response invalid = apply(issue, fields, errors);
        for (Workflows.Transition initial : workflows.getAvailableTransitions(project.getKey(), null)) {
            invalid = invalid != null ? invalid : validate(initial, issue);
        }
        if (invalid != null) {
            return invalid;
        }
        storing.store(issue);
        Map<String, Object> created = new LinkedHashMap<>();
        created.put("id", String.valueOf(issue.getId()));
        created.put("key", issue.getKey());
        return Response.status(Response.Status.CREATED).entity(created).build();
    }

    @PUT
    @Path("issue/{key}")
    public Response editIssue(@PathParam("key") String key, Map<String, Map<String, Object>> body) {
        // No edit permission is checked and only fields is read, not update, unlike Jira.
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

    /* the transitions that leave the issue's status */
    @GET
    @Path("issue/{key}/transitions")
    public Response getTransitions(@PathParam("key") String key) {
        HostIssue issue = issues.getIssueObject(key);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        List<Map<String, Object>> transitions = new ArrayList<>();
        for (Workflows.Transition transition : workflows.getAvailableTransitions(issue.getProjectObject().getKey(), issue.getStatusObject().getName())) {
            Map<String, Object> view = new LinkedHashMap<>();
            view.put("id", transition.id);
            view.put("name", transition.name);
            // The target status carries only its name; Jira adds its id, category and more.
            view.put("to", Collections.singletonMap("name", transition.to));
            transitions.add(view);
        }
        return Response.ok(Collections.singletonMap("transitions", transitions)).build();
    }

    /* {"transition":{"id":"21"}}: the validators run, then the issue takes the target status and the transition's event
       (the generic event unless the seed names one) is fired */
    @POST
    @Path("issue/{key}/transitions")
    public Response doTransition(@PathParam("key") String key, Map<String, Map<String, String>> body) {
        HostIssue issue = issues.getIssueObject(key);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Edit permission gates the transition where Jira checks the transition permission, and
        // fields or update in the body are ignored.
        if (!permissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, issue, user())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        for (Workflows.Transition transition : workflows.getAvailableTransitions(issue.getProjectObject().getKey(), issue.getStatusObject().getName())) {
            if (transition.id.equals(body.get("transition").get("id"))) {
                Response invalid = validate(transition, issue);
                if (invalid != null) {
                    return invalid;
                }
                issue.setStatus(projects.status(transition.to));
                issues.updateIssue(user(), issue, EventDispatchOption.Factory.get(transition.event == null
                        ? EventType.ISSUE_GENERICEVENT_ID : transition.event), false);
                return Response.noContent().build();
            }
        }
        return errors(Collections.singletonMap("transition", "The transition is not available from the issue's status"));
    }

    /* a failing validator gives a 400 with its messages, as Jira's REST API does */
    @SuppressWarnings("unchecked")
    private Response validate(Workflows.Transition transition, HostIssue issue) {
        try {
            workflows.validate(transition, issue, user());
            return null;
        } catch (InvalidInputException e) {
            List<Object> messages = new ArrayList<>(e.getGenericErrors());
            // Field-keyed validator errors are merged into errorMessages without their keys,
            // whereas Jira returns them under errors.
            messages.addAll(e.getErrors().values());
            return Response.status(Response.Status.BAD_REQUEST).entity(Collections.singletonMap("errorMessages", messages)).build();
        } catch (WorkflowException e) {
            throw new IllegalStateException(e);
        }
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
        // The value is stored as a string under jira.meta. with one pair of surrounding quotes
        // stripped, where Jira's REST user properties are entity properties holding JSON under the
        // bare key.
        user.getProperties().setString("jira.meta." + property, value.replaceAll("^\"|\"$", ""));
        // Jira answers 201 for a new property and 200 for a changed one, but here the answer is
        // always 204.
        return Response.noContent().build();
    }

    private Response apply(HostIssue issue, Map<String, Object> fields, SimpleErrorCollection errors) {
        if (fields.containsKey("summary")) {
            // Only summary, description and custom fields are set; other system fields such as
            // assignee or priority are ignored.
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
        return permissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user());
    }
}
