package com.atlassian.jira.mail;

import com.atlassian.jira.event.issue.IssueEvent;

import java.util.Locale;

/* Stand-in for Jira's TemplateContextFactory (stubs/). */
public interface TemplateContextFactory {
    TemplateContext getTemplateContext(Locale locale, IssueEvent issueEvent);
}
