package standin.jira;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.mail.TemplateContext;
import com.atlassian.jira.mail.TemplateContextFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/* The velocity parameters Jira gives the mail templates of an issue event: "issue", "event", "remoteUser" (the user who
   caused it), "comment" (if the event has one), "params" (the event's parameters), "baseurl", "locale" and "lang". */
public class HostTemplateContextFactory implements TemplateContextFactory {
    private final HostApplicationProperties applicationProperties;

    public HostTemplateContextFactory(HostApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public TemplateContext getTemplateContext(Locale locale, IssueEvent issueEvent) {
        Locale language = locale == null ? Locale.ENGLISH : locale;
        Map<String, Object> params = new HashMap<>();
        params.put("issue", issueEvent.getIssue());
        params.put("event", issueEvent);
        params.put("params", issueEvent.getParams());
        if (issueEvent.getApplicationUser() != null) {
            params.put("remoteUser", issueEvent.getApplicationUser());
        }
        if (issueEvent.getComment() != null) {
            params.put("comment", issueEvent.getComment());
        }
        String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
        params.put("baseurl", baseUrl == null ? "" : baseUrl.replaceAll("/+$", ""));
        params.put("locale", language);
        params.put("lang", language.getLanguage());
        Map<String, Object> templateParams = Collections.unmodifiableMap(params);
        return () -> templateParams;
    }
}
