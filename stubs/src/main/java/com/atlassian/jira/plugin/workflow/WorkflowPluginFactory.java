package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

/* Stand-in for Jira's WorkflowPluginFactory (stubs/): the velocity parameters of a workflow module's pages
   ("input-parameters", "edit-parameters", "view") and the descriptor arguments made from its form. */
public interface WorkflowPluginFactory {
    Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
