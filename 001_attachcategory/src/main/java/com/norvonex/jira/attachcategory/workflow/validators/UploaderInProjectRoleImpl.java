/*
 * Factory for the uploader-in-project-role validator's configuration screens and stored arguments.
 * The input screen lists all project roles from ProjectRoleManager. Edit adds those roles and then
 * the stored role's name, while view shows just that name. Stored arguments keep the role id as a
 * string under "projectrole", the same key the form uses and UploaderInProjectRole parses.
 */
package com.norvonex.jira.attachcategory.workflow.validators;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.norvonex.jira.attachcategory.workflow.CustomWorkflowPluginFactory;
import com.norvonex.jira.attachcategory.workflow.WorkflowAnalyticsHelper;

import java.util.HashMap;
import java.util.Map;

public class UploaderInProjectRoleImpl extends CustomWorkflowPluginFactory implements WorkflowPluginValidatorFactory {

    private ProjectRoleManager projectRoleManager;
    private I18nResolver i18n;

    public UploaderInProjectRoleImpl(WorkflowAnalyticsHelper workflowAnalyticsHelper,
                                     @ComponentImport ProjectRoleManager projectRoleManager,
                                     @ComponentImport I18nResolver i18n) {
        super(workflowAnalyticsHelper);
        this.projectRoleManager = projectRoleManager;
        this.i18n = i18n;
    }

    @Override
    protected void addAdditionVelocityParamsForInput(Map<String, Object> velocityParams) {
        // The role list is fetched on each input or edit render.
        velocityParams.put("allProjectRoles", projectRoleManager.getProjectRoles());
        velocityParams.put("i18n", i18n);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        getVelocityParamsForInput(velocityParams);
        // Input runs first, so the role list is in place before the view step adds the stored
        // role's name.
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

        Object value = descriptorArgs.get("projectrole");
        // Long.valueOf throws NumberFormatException for a non-numeric stored id. A missing
        // argument, or a null result from getProjectRole, shows an empty name.
        ProjectRole projectRole = value == null ? null : projectRoleManager.getProjectRole(Long.valueOf(value.toString()));
        velocityParams.put("projectroleName", projectRole == null ? "" : projectRole.getName());
        velocityParams.put("i18n", i18n);
    }

    /**
     * <p>Return the map of part arguments that are stored into workflow statements.</p>
     *
     * @param validatorParams : input params map { @code "projectrole" -> selected project role id (String)}.
     * @return the map with same key and value.
     */
    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> validatorParams) {
        Map<String, String> hashMap = new HashMap<String, String>();
        // The value is copied under the same key, so projectrole=10002 stays projectrole=10002,
        // and a missing value gives an empty map. No numeric check happens here, so the view's
        // Long.valueOf and the validator's -1 fallback both see whatever string was submitted.
        String value = extractSingleParam(validatorParams, "projectrole");
        if (value != null) {
            hashMap.put("projectrole", value);
        }
        return hashMap;
    }
}
