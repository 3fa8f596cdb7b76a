package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

/* Stand-in for Jira's RendererManager (stubs/): the renderer of a type, e.g. "atlassian-wiki-renderer". */
public interface RendererManager {
    JiraRendererPlugin getRendererForType(String rendererType);
}
