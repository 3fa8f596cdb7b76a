package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/* Stand-in for Jira's AbstractWorkflowPluginFactory (stubs/): fills the parameters of the page asked for (the
   module's "input-parameters", "edit-parameters" or "view" template); form values arrive as String[] (or String). */
public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory {
    public static final String RESOURCE_INPUT = "input-parameters";
    public static final String RESOURCE_EDIT = "edit-parameters";
    public static final String RESOURCE_VIEW = "view";

    @Override
    public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        if (RESOURCE_INPUT.equals(resourceName)) {
            getVelocityParamsForInput(params);
        } else if (RESOURCE_EDIT.equals(resourceName)) {
            getVelocityParamsForEdit(params, descriptor);
        } else if (RESOURCE_VIEW.equals(resourceName)) {
            getVelocityParamsForView(params, descriptor);
        }
        return params;
    }

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    /**
     * A missing name gives null here, whereas Jira's method throws IllegalArgumentException when
     * it cannot read the parameter.
     */
    protected String extractSingleParam(Map<String, Object> params, String name) {
        Object value = params.get(name);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            return values.isEmpty() ? null : String.valueOf(values.iterator().next());
        }
        return value == null ? null : value.toString();
    }
}
