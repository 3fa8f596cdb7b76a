package com.atlassian.jira.mail;

import java.util.Map;

/* Stand-in for Jira's mail TemplateContext (stubs/): the velocity parameters of an issue event's mail. */
public interface TemplateContext {
    Map<String, Object> getTemplateParams();
}
