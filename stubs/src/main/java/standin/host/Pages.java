package standin.host;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

import standin.jira.HostCustomField;
import standin.jira.HostIssue;
import standin.jira.HostUser;

/* The pages of the Jira stand-in that the plug-ins draw on: the issue page (/browse/KEY), the user profile
   (/secure/ViewProfile.jspa?name=), and the plug-ins' web-resource files (/download/resources/<plugin>:<key>/<name>). */
class Pages implements Dispatcher.Handler {
    private final JiraHost host;

    Pages(JiraHost host) {
        this.host = host;
    }

    void register(Dispatcher dispatcher) {
        dispatcher.register("/browse", this);
        dispatcher.register("/secure/ViewProfile.jspa", this);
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
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("currentUser", user);
        StringBuilder body = new StringBuilder();
        String title;
        if (prefix.equals("/browse")) {
            HostIssue issue = host.getIssues().getIssueObject(request.getRequestURI().substring(prefix.length() + 1));
            if (issue == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such issue");
                return;
            }
            title = issue.getKey() + " " + issue.getSummary();
            context.put("issue", issue);
            context.put("project", issue.getProjectObject());
            issueDetails(issue, body);
            panels(context, "atl.jira.view.issue.left.context", body);
            panels(context, "atl.jira.view.issue.right.context", body);
        } else {
            HostUser profileUser = request.getParameter("name") == null ? user : host.getUsers().getUserByName(request.getParameter("name"));
            if (profileUser == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such user");
                return;
            }
            title = "User Profile: " + profileUser.getDisplayName();
            context.put("profileUser", profileUser);
            body.append("<dl id=\"details\"><dt>Username</dt><dd>").append(escape(profileUser.getName()))
                    .append("</dd><dt>Full name</dt><dd>").append(escape(profileUser.getDisplayName()))
                    .append("</dd><dt>Email</dt><dd>").append(escape(profileUser.getEmailAddress())).append("</dd></dl>\n");
            panels(context, "webpanels.user.profile.summary.custom", body);
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html>\n<html><head><title>" + escape(title) + "</title>\n" + webResources(context)
                + "</head>\n<body>\n<header>Logged in as " + escape(user.getDisplayName()) + "</header>\n<h1>" + escape(title) + "</h1>\n"
                + body + "</body></html>\n");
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

    private String webResources(Map<String, Object> context) {
        StringBuilder tags = new StringBuilder();
        for (Plugin plugin : host.getPlugins()) {
            for (WebFragments.WebResource resource : plugin.getWebFragments().resources) {
                if (resource.contexts.contains("atl.general") && WebFragments.shows(resource.condition, context)) {
                    for (String name : resource.files.keySet()) {
                        String url = "/download/resources/" + resource.key + "/" + name;
                        tags.append(name.endsWith(".css")
                                ? "<link rel=\"stylesheet\" href=\"" + url + "\" data-wrm-key=\"" + resource.key + "\">\n"
                                : "<script src=\"" + url + "\" data-wrm-key=\"" + resource.key + "\"></script>\n");
                    }
                }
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
