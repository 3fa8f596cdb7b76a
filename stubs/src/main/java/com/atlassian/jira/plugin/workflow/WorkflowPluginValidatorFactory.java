package com.atlassian.jira.plugin.workflow;

/* Stand-in for Jira's WorkflowPluginValidatorFactory (stubs/): the factory of a workflow validator module. */
public interface WorkflowPluginValidatorFactory extends WorkflowPluginFactory {
}
