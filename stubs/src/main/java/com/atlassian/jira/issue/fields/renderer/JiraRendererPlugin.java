package com.atlassian.jira.issue.fields.renderer;

/* Stand-in for Jira's JiraRendererPlugin (stubs/): renders field text (e.g. wiki markup) to HTML. */
public interface JiraRendererPlugin {
    String render(String value, IssueRenderContext context);
}
