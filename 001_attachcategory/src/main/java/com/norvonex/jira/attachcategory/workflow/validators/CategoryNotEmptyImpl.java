/*
 * Factory for the category-not-empty validator's view and edit screens and for the descriptor
 * arguments that CategoryNotEmpty reads. Edit reuses view, which requires a ValidatorDescriptor,
 * fills filter parameters through the base class and exposes the stored "categoryName".
 * getDescriptorParams maps the form's "category" field to "categoryName". It always writes
 * "filter" and "filterValue", using empty strings when the form omitted them.
 */
package com.norvonex.jira.attachcategory.workflow.validators;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.norvonex.jira.attachcategory.workflow.CustomWorkflowPluginFactory;
import com.norvonex.jira.attachcategory.workflow.WorkflowAnalyticsHelper;

import java.util.HashMap;
import java.util.Map;

public class CategoryNotEmptyImpl extends CustomWorkflowPluginFactory implements WorkflowPluginValidatorFactory {
    private I18nResolver i18n;

    public CategoryNotEmptyImpl(WorkflowAnalyticsHelper workflowAnalyticsHelper,
                                @ComponentImport I18nResolver i18n) {
        super(workflowAnalyticsHelper);
        this.i18n = i18n;
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        // Edit shows the same stored values as view, so both screens render from one parameter
        // set.
        getVelocityParamsForView(velocityParams, abstractDescriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        // The check comes before the cast below, so a non-validator descriptor fails with a
        // localized message instead of a ClassCastException.
        if (!(abstractDescriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException(i18n.getText("attach.cat.workflow.error.validator-descriptor"));
        }

        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) abstractDescriptor;
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        Map descriptorArgs = validatorDescriptor.getArgs();

        // The base class fills the filter settings from the same stored arguments before the
        // category name is added.
        getVelocityParamsFilters(velocityParams, descriptorArgs);

        velocityParams.put("categoryName", descriptorArgs.get("categoryName"));
        velocityParams.put("i18n", i18n);
    }

    /**
     * Return the map of part arguments that are stored into workflow statements.
     * <p>Part declared this arguments into editable form.</p>
     *
     * @param conditionsParams **********************************************************
     *                        {
     *                        "category"     -> category name (String)
     *                        "filter"       -> extension or mime type (String)
     *                        "filterValue"  -> value for filter (String)
     *                        }
     *                        **********************************************************
     * @return the map with keys "categoryName", "filter" and "filterValue".
     */
    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> conditionsParams) {
        Map<String, String> params = new HashMap<String, String>();

        // With no "category" value, the stored arguments carry no "categoryName" key at all.
        String category = extractSingleParam(conditionsParams, "category");
        if (category != null) {
            params.put("categoryName", category);
        }

        // put filters
        params.put("filter", (conditionsParams.containsKey("filter"))
                ? extractSingleParam(conditionsParams, "filter") : "");
        // For example, a form holding only category=Docs yields categoryName=Docs, with filter and
        // filterValue set to empty strings. The two filter keys are therefore always present.
        params.put("filterValue", (conditionsParams.containsKey("filterValue"))
                ? extractSingleParam(conditionsParams, "filterValue") : "");

        return params;
    }
}
