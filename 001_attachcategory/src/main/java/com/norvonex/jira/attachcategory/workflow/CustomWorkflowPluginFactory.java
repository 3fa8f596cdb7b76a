package com.norvonex.jira.attachcategory.workflow;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the workflow module factories of the app: analytics params for the input pages and
 * the form handling shared by the limit / filter settings.
 */
public abstract class CustomWorkflowPluginFactory extends AbstractWorkflowPluginFactory {

    private WorkflowAnalyticsHelper workflowAnalyticsHelper;

    protected CustomWorkflowPluginFactory(WorkflowAnalyticsHelper workflowAnalyticsHelper) {
        this.workflowAnalyticsHelper = workflowAnalyticsHelper;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        workflowAnalyticsHelper.addAnalyticsParams(velocityParams);
        addAdditionVelocityParamsForInput(velocityParams);
    }

    /**
     * Hook for the params a factory adds to its input page; none by default.
     */
    protected void addAdditionVelocityParamsForInput(Map<String, Object> velocityParams) {
    }

    protected void getVelocityParamsFilters(Map<String, Object> velocityParams, Map descriptorArgs) {
        velocityParams.put(WorkflowParamFields.FILTER, WorkflowConfigPageConstants.getFilterType(descriptorArgs));
        velocityParams.put(WorkflowParamFields.FILTER_VALUE, WorkflowConfigPageConstants.getFilterValue(descriptorArgs));
    }

    protected void getVelocityParamsForLimitConditionValidator(Map<String, Object> velocityParams, Map descriptorArgs) {
        velocityParams.put(WorkflowParamFields.CATEGORY_NAME, descriptorArgs.get(WorkflowParamFields.CATEGORY_NAME));
        velocityParams.put(WorkflowParamFields.LIMIT_NUMBER, descriptorArgs.get(WorkflowParamFields.LIMIT_NUMBER));
        velocityParams.put(WorkflowParamFields.EQUAL_SIGN, descriptorArgs.get(WorkflowParamFields.EQUAL_SIGN));
        velocityParams.put(WorkflowParamFields.REV_AS_DISTINCT_ATTACHES,
                Boolean.parseBoolean((String) descriptorArgs.get(WorkflowParamFields.REV_AS_DISTINCT_ATTACHES)));
        getVelocityParamsFilters(velocityParams, descriptorArgs);
    }

    /**
     * Turns the form of the limit settings into the arguments stored in the workflow descriptor.
     *
     * @param formParams form params: categoryName, limitNumber, equalSign, filter, filterValue and the
     *                   checkbox revisionsAsDistinctAttaches (absent when not checked)
     * @return the arguments; revisionsAsDistinctAttaches is stored as "true" / "false"
     */
    protected Map<String, ?> getExtractDescriptorParamsForLimitConditionValidator(Map<String, Object> formParams) {
        Map<String, String> params = new HashMap<>();
        params.put(WorkflowParamFields.CATEGORY_NAME, extractParam(formParams, WorkflowParamFields.CATEGORY_NAME));
        params.put(WorkflowParamFields.LIMIT_NUMBER, extractParam(formParams, WorkflowParamFields.LIMIT_NUMBER));
        params.put(WorkflowParamFields.EQUAL_SIGN, extractParam(formParams, WorkflowParamFields.EQUAL_SIGN));
        params.put(WorkflowParamFields.FILTER, extractParam(formParams, WorkflowParamFields.FILTER));
        params.put(WorkflowParamFields.FILTER_VALUE, extractParam(formParams, WorkflowParamFields.FILTER_VALUE));
        String revisionsAsDistinctAttaches = extractParam(formParams, WorkflowParamFields.REV_AS_DISTINCT_ATTACHES);
        params.put(WorkflowParamFields.REV_AS_DISTINCT_ATTACHES,
                String.valueOf("on".equalsIgnoreCase(revisionsAsDistinctAttaches) || "true".equalsIgnoreCase(revisionsAsDistinctAttaches)));
        return params;
    }

    private String extractParam(Map<String, Object> formParams, String paramName) {
        return formParams.containsKey(paramName) ? StringUtils.trimToEmpty(extractSingleParam(formParams, paramName)) : "";
    }
}
