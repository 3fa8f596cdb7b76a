/*
 * Serves Jira-like pages through the Dispatcher: the issue, user-profile, workflow-transition and
 * plug-in webwork action pages, each wrapped with web-resource tags and the plug-ins' footers,
 * plus single web-resource files; the page frame is only a bare header, title and footer, not
 * Jira's full navigation.
 */
package standin.host;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.navigation.PluggableFooter;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.webresource.api.data.WebResourceDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.jira.HostCustomField;
import standin.jira.HostIssue;
import standin.jira.HostUser;
import standin.jira.HostWebResourceManager;

import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;

/* The pages of the Jira stand-in that the plug-ins draw on: the issue page (/browse/KEY), the user profile
   (/secure/ViewProfile.jspa?name=), a project's workflow transitions with their validators
   (/secure/admin/workflows/ViewWorkflowTransitions.jspa?projectKey=), the plug-ins' webwork actions (/secure/<alias>[!command].jspa, rendered with
   their velocity views) and their web-resource files (/download/resources/<plugin>:<key>/<name>). Each page carries
   the web resources of its contexts and those required while it was drawn, and the plug-ins' footers. */
class Pages implements Dispatcher.Handler {
    private static final Pattern ACTION = Pattern.compile("/secure/([^/!]+?)(?:!(\\w+))?\\.jspa");
    private final JiraHost host;

    Pages(JiraHost host) {
        this.host = host;
    }

    void register(Dispatcher dispatcher) {
        dispatcher.register("/browse", this);
        dispatcher.register("/secure", this);
        dispatcher.register("/download/resources", this);
    }

    @Override
    public void handle(String prefix, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (prefix.equals("/download/resources")) {
            download(request.getRequestURI().substring(prefix.length() + 1), response);
            return;
        }
        HostUser user = (HostUser) host.getAuthenticationContext().getUser();
        if (user == null) {
            AuthFilter.challenge(response);
            return;
        }
        HostWebResourceManager webResources = host.getComponent(HostWebResourceManager.class);
        webResources.clearRequiredResources();
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("currentUser", user);
        StringBuilder body = new StringBuilder();
        String title;
        List<String> contexts = new ArrayList<>(Arrays.asList("atl.general"));
        Matcher action = ACTION.matcher(request.getRequestURI());
        if (prefix.equals("/browse")) {
            HostIssue issue = host.getIssues().getIssueObject(request.getRequestURI().substring(prefix.length() + 1));
            if (issue == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such issue");
                return;
            }
            title = issue.getKey() + " " + issue.getSummary();
            context.put("issue", issue);
            context.put("project", issue.getProjectObject());
            contexts.add("jira.view.issue");
            issueDetails(issue, body);
            panels(context, "atl.jira.view.issue.left.context", body);
            panels(context, "atl.jira.view.issue.right.context", body);
        } else if (request.getRequestURI().equals("/secure/ViewProfile.jspa")) {
            HostUser profileUser = request.getParameter("name") == null ? user : host.getUsers().getUserByName(request.getParameter("name"));
            if (profileUser == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such user");
                return;
            }
            title = "User Profile: " + profileUser.getDisplayName();
            context.put("profileUser", profileUser);
            contexts.add("atl.userprofile");
            body.append("<dl id=\"details\"><dt>Username</dt><dd>").append(escape(profileUser.getName()))
                    .append("</dd><dt>Full name</dt><dd>").append(escape(profileUser.getDisplayName()))
                    .append("</dd><dt>Email</dt><dd>").append(escape(profileUser.getEmailAddress())).append("</dd></dl>\n");
            panels(context, "webpanels.user.profile.summary.custom", body);
        } else if (request.getRequestURI().equals("/secure/admin/workflows/ViewWorkflowTransitions.jspa")) {
            if (!mayOpen("admin", user)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "You do not have the permissions this page needs");
                return;
            }
            title = "Workflow of " + request.getParameter("projectKey");
            contexts.add("atl.admin");
            transitions(request, body);
        } else if (action.matches() && findAction(action.group(1)) != null) {
            WebFragments fragments = findAction(action.group(1));
            WebFragments.WebAction webAction = fragments.actions.get(action.group(1));
            if (!mayOpen(webAction.rolesRequired, user)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "You do not have the permissions this page needs");
                return;
            }
            title = action.group(1);
            contexts.add("atl.admin");
            body.append(runAction(fragments, webAction, action.group(2), request, response));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        StringBuilder footers = new StringBuilder();
        for (Plugin plugin : host.getPlugins()) {
            for (PluggableFooter footer : plugin.getWebFragments().footers) {
                footers.append(footer.getFullFooterHtml(request)).append('\n');
            }
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html>\n<html><head><title>" + escape(title) + "</title>\n"
                + webResources(context, contexts, webResources.getRequiredResources()) + "</head>\n<body>\n<header>Logged in as "
                + escape(user.getDisplayName()) + "</header>\n<h1>" + escape(title) + "</h1>\n" + body + "<footer>\n" + footers + "</footer>\n</body></html>\n");
    }

    private WebFragments findAction(String alias) {
        for (Plugin plugin : host.getPlugins()) {
            if (plugin.getWebFragments().actions.containsKey(alias)) {
                return plugin.getWebFragments();
            }
        }
        return null;
    }

    /* a page that needs the role "admin", "sysadmin" or none */
    private boolean mayOpen(String rolesRequired, HostUser user) {
        GlobalPermissionManager permissions = host.getComponent(GlobalPermissionManager.class);
        return "admin".equals(rolesRequired) ? permissions.hasPermission(GlobalPermissionKey.ADMINISTER, user)
                : !"sysadmin".equals(rolesRequired) || permissions.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }

    /* a new action built from the plug-in's context, its properties set from the request, then run; the result's view */
    private String runAction(WebFragments fragments, WebFragments.WebAction webAction, String command,
                             HttpServletRequest request, HttpServletResponse response) {
        ServletActionContext.setRequest(request);
        ServletActionContext.setResponse(response);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(fragments.getPlugin().getClassLoader());
        try {
            ActionSupport action = (ActionSupport) fragments.getPlugin().getContext().getAutowireCapableBeanFactory()
                    .createBean(webAction.type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            BeanWrapper properties = PropertyAccessorFactory.forBeanPropertyAccess(action);
            for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                if (properties.isWritableProperty(parameter.getKey())) {
                    properties.setPropertyValue(parameter.getKey(), parameter.getValue().length == 1 ? parameter.getValue()[0] : parameter.getValue());
                }
            }
            if (command != null) {
                action.setCommand(command);
            }
            String result = action.execute();
            String view = webAction.views.get(result);
            if (view == null) {
                return "<p>" + escape(webAction.type.getSimpleName() + ": " + result) + "</p>";
            }
            Map<String, Object> params = new HashMap<>();
            params.put("action", action);
            params.put("req", request);
            params.put("baseurl", host.getBaseUrl());
            return fragments.render(view, params);
        } catch (Exception e) {
            throw new IllegalStateException("Action " + webAction.type.getName() + " failed", e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /* the project's transitions with their validators (each module's view template); a posted form of a module's
       edit-parameters or input-parameters template replaces that validator's form or adds a validator */
    private void transitions(HttpServletRequest request, StringBuilder body) {
        Workflows workflows = host.getWorkflows();
        String projectKey = request.getParameter("projectKey");
        for (Workflows.Transition transition : workflows.getTransitions(projectKey)) {
            // Validators are added and edited in forms on this one page, unlike Jira, whose
            // workflow editor takes a validator's parameters on separate screens.
            if ("POST".equals(request.getMethod()) && transition.id.equals(request.getParameter("transition"))) {
                Workflows.ValidatorConfig config = new Workflows.ValidatorConfig();
                config.module = request.getParameter("module");
                for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                    if (!Arrays.asList("projectKey", "transition", "module", "validator").contains(parameter.getKey())) {
                        config.params.put(parameter.getKey(), parameter.getValue()[0]);
                    }
                }
                if (request.getParameter("validator") == null) {
                    transition.validators.add(config);
                } else {
                    transition.validators.set(Integer.parseInt(request.getParameter("validator")), config);
                }
            }
            body.append("<h2>").append(escape(transition.name)).append(" (").append(escape(String.join(", ", transition.from)))
                    .append(" &rarr; ").append(escape(transition.to)).append(")</h2>\n<ol>\n");
            String form = "<form method=\"post\"><input type=\"hidden\" name=\"projectKey\" value=\"" + escape(projectKey)
                    + "\"/><input type=\"hidden\" name=\"transition\" value=\"" + escape(transition.id) + "\"/>";
            for (int i = 0; i < transition.validators.size(); i++) {
                Workflows.ValidatorConfig config = transition.validators.get(i);
                Workflows.ValidatorModule module = workflows.modules.get(config.module);
                body.append("<li>").append(Workflows.render(module, "view", config)).append(form)
                        .append("<input type=\"hidden\" name=\"module\" value=\"").append(escape(config.module))
                        .append("\"/><input type=\"hidden\" name=\"validator\" value=\"").append(i).append("\"/>")
                        .append(Workflows.render(module, "edit-parameters", config)).append("<input type=\"submit\" value=\"Update\"/></form></li>\n");
            }
            body.append("</ol>\n");
            for (Map.Entry<String, Workflows.ValidatorModule> module : workflows.modules.entrySet()) {
                body.append(form).append("<h3>Add: ").append(escape(module.getValue().name)).append("</h3><input type=\"hidden\" name=\"module\" value=\"")
                        .append(escape(module.getKey())).append("\"/>").append(Workflows.render(module.getValue(), "input-parameters", null))
                        .append("<input type=\"submit\" value=\"Add\"/></form>\n");
            }
        }
    }

    private void issueDetails(HostIssue issue, StringBuilder body) {
        body.append("<dl id=\"issue-details\"><dt>Type</dt><dd>").append(escape(issue.getIssueTypeObject().getName()))
                .append("</dd><dt>Status</dt><dd>").append(escape(issue.getStatusObject().getName()))
                .append("</dd><dt>Description</dt><dd>").append(escape(issue.getDescription())).append("</dd>\n");
        for (CustomField field : host.getCustomFields().getCustomFieldObjects(issue)) {
            if (issue.getCustomFieldValue(field) != null) {
                body.append("<dt>").append(escape(field.getName())).append("</dt><dd id=\"").append(field.getId()).append("-val\">")
                        .append(customFieldView(issue, (HostCustomField) field)).append("</dd>\n");
            }
        }
        body.append("</dl>\n");
    }

    @SuppressWarnings("unchecked")
    private String customFieldView(HostIssue issue, HostCustomField field) {
        for (Plugin plugin : host.getPlugins()) {
            String template = plugin.getWebFragments().customFieldViews.get(field.getTypeKey());
            if (template != null) {
                CustomFieldType type = field.getCustomFieldType();
                Map<String, Object> params = new HashMap<>(type.getVelocityParameters(issue, field, null));
                params.put("value", type.getValueFromIssue(field, issue));
                params.put("customField", field);
                params.put("issue", issue);
                return plugin.getWebFragments().render(template, params);
            }
        }
        return escape(String.valueOf(issue.getCustomFieldValue(field)));
    }

    private void panels(Map<String, Object> context, String location, StringBuilder body) {
        List<WebFragments.WebPanel> panels = new ArrayList<>();
        for (Plugin plugin : host.getPlugins()) {
            for (WebFragments.WebPanel panel : plugin.getWebFragments().panels) {
                if (panel.location.equals(location) && WebFragments.shows(panel.condition, context)) {
                    panels.add(panel);
                }
            }
        }
        panels.sort(Comparator.comparingInt(panel -> panel.weight));
        for (WebFragments.WebPanel panel : panels) {
            body.append("<div class=\"web-panel\">").append(panel.render(context)).append("</div>\n");
        }
    }

    /* the tags of the web resources in the page's contexts (whose conditions pass) and of those required */
    private String webResources(Map<String, Object> context, List<String> contexts, List<String> required) throws IOException {
        // Resources enter only through one of the page's contexts or a required key; a resource's
        // dependencies are not pulled in, unlike Jira's web-resource manager, which includes them
        // ahead of the resource.
        Set<WebFragments.WebResource> included = new LinkedHashSet<>();
        for (Plugin plugin : host.getPlugins()) {
            for (WebFragments.WebResource resource : plugin.getWebFragments().resources) {
                boolean inContext = resource.contexts.stream().anyMatch(contexts::contains);
                if ((inContext && WebFragments.shows(resource.condition, context)) || required.contains(resource.key)) {
                    included.add(resource);
                }
            }
        }
        StringBuilder tags = new StringBuilder();
        for (WebFragments.WebResource resource : included) {
            for (Map.Entry<String, WebResourceDataProvider> data : resource.data.entrySet()) {
                StringWriter json = new StringWriter();
                data.getValue().get().write(json);
                tags.append("<script>WRM._unparsedData[\"").append(resource.key).append('.').append(data.getKey()).append("\"]=\"")
                        .append(StringEscapeUtils.escapeJson(json.toString())).append("\";</script>\n");
            }
            // Each file gets its own tag, unlike Jira, which by default serves a context's
            // resources in combined batch files.
            for (String name : resource.files.keySet()) {
                String url = "/download/resources/" + resource.key + "/" + name;
                tags.append(name.endsWith(".css")
                        ? "<link rel=\"stylesheet\" href=\"" + url + "\" data-wrm-key=\"" + resource.key + "\">\n"
                        : "<script src=\"" + url + "\" data-wrm-key=\"" + resource.key + "\"></script>\n");
            }
            if (resource.files.isEmpty() && resource.data.isEmpty()) {
                tags.append("<meta name=\"web-resource\" content=\"").append(resource.key).append("\">\n");
            }
        }
        return tags.toString();
    }

    private void download(String path, HttpServletResponse response) throws IOException {
        int slash = path.indexOf('/');
        for (Plugin plugin : host.getPlugins()) {
            for (WebFragments.WebResource resource : plugin.getWebFragments().resources) {
                String location = slash < 0 || !resource.key.equals(path.substring(0, slash)) ? null : resource.files.get(path.substring(slash + 1));
                URL url = location == null ? null : plugin.getClassLoader().getResource(location);
                if (url != null) {
                    // Every file not ending in .css is sent as JavaScript, unlike Jira, which also
                    // serves images and other file types under their own content types.
                    response.setContentType(location.endsWith(".css") ? "text/css" : "application/javascript");
                    try (InputStream in = url.openStream()) {
                        in.transferTo(response.getOutputStream());
                    }
                    return;
                }
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    static String escape(String text) {
        return text == null ? "" : StringEscapeUtils.escapeHtml4(text);
    }
}
