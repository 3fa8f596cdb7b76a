/*
 * Factory for the attachment-limit validator's configuration screens and descriptor arguments.
 * Input, view and edit all end with the same two entries, an "isCondition" flag set to false and
 * the I18nResolver. Before those, view and edit load the stored limit settings through a
 * base-class helper. Form submissions become descriptor arguments through base-class logic, so
 * this class adds no keys of its own.
 */
package com.norvonex.jira.attachcategory.workflow.validators;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.norvonex.jira.attachcategory.workflow.CustomWorkflowPluginFactory;
import com.norvonex.jira.attachcategory.workflow.WorkflowAnalyticsHelper;

import java.util.Map;

public class LimitAttachmentsValidatorFactory extends CustomWorkflowPluginFactory implements WorkflowPluginValidatorFactory {
    private I18nResolver i18n;

    public LimitAttachmentsValidatorFactory(WorkflowAnalyticsHelper workflowAnalyticsHelper,
                                            @ComponentImport I18nResolver i18n) {
        super(workflowAnalyticsHelper);
        this.i18n = i18n;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Marks the parameters as belonging to a validator rather than a condition. View and edit
        // call this method too, so the flag is set on every screen.
        velocityParams.put("isCondition", Boolean.FALSE);
        velocityParams.put("i18n", i18n);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        // Edit delegates to view, which already adds the input entries.
        getVelocityParamsForView(velocityParams, abstractDescriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        // Fails before the cast when the descriptor is not a validator.
        if (!(abstractDescriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException(i18n.getText("attach.cat.workflow.error.validator-descriptor"));
        }

        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) abstractDescriptor;
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        Map descriptorArgs = validatorDescriptor.getArgs();

        // Stored settings load before the input entries, so if the helper also sets "isCondition"
        // or "i18n", the values put here win.
        getVelocityParamsForLimitConditionValidator(velocityParams, descriptorArgs);
        getVelocityParamsForInput(velocityParams);
    }

    /**
     * Return the map of part arguments that are stored into workflow statements.
     *
     * @param conditionsParams input params of the editable form
     * @return the arguments for the workflow descriptor
     */
    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> conditionsParams) {
        // The base-class helper decides the argument keys and defaults. LimitAttachmentsValidator
        // reads "categoryName" from them, so that helper must keep producing that key.
        return getExtractDescriptorParamsForLimitConditionValidator(conditionsParams);
    }
}
