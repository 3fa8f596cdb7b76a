/*
 * Factory for the uploader-in-group validator's configuration screens and stored arguments. The
 * input screen lists all groups from GroupManager. Edit builds that list and then adds the stored
 * "groupName", while view shows only the stored name. getDescriptorParams turns the form's "group"
 * field into the "groupName" argument that UploaderInGroup reads at transition time.
 */
package com.norvonex.jira.attachcategory.workflow.validators;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.norvonex.jira.attachcategory.workflow.CustomWorkflowPluginFactory;
import com.norvonex.jira.attachcategory.workflow.WorkflowAnalyticsHelper;

import java.util.HashMap;
import java.util.Map;

public class UploaderInGroupImpl extends CustomWorkflowPluginFactory implements WorkflowPluginValidatorFactory {

    private GroupManager groupManager;
    private I18nResolver i18n;

    public UploaderInGroupImpl(WorkflowAnalyticsHelper workflowAnalyticsHelper,
                               @ComponentImport GroupManager groupManager,
                               @ComponentImport I18nResolver i18n) {
        super(workflowAnalyticsHelper);
        this.groupManager = groupManager;
        this.i18n = i18n;
    }

    @Override
    protected void addAdditionVelocityParamsForInput(Map<String, Object> velocityParams) {
        // The group list is fetched on each input or edit render, so it reflects the groups that
        // exist at that moment.
        velocityParams.put("allGroups", groupManager.getAllGroups());
        velocityParams.put("i18n", i18n);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        // Input runs first, so the edit screen has both the full group list and the stored group
        // name.
        getVelocityParamsForInput(velocityParams);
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

        // A missing argument puts null under "groupName".
        velocityParams.put("groupName", descriptorArgs.get("groupName"));
        velocityParams.put("i18n", i18n);
    }

    /**
     * <p>Return the map of part arguments that are stored into workflow statements.</p>
     *
     * @param conditionParams : input params map { "group" -> group name }.
     * @return the map with key "groupName" and value that is an selected group name.
     */
    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> conditionParams) {
        // With no "group" value the map stays empty, so the saved validator has no "groupName"
        // argument. For example, group=dev yields groupName=dev.
        String value = extractSingleParam(conditionParams, "group");
        Map<String, String> hashMap = new HashMap<String, String>();
        if (value != null) {
            hashMap.put("groupName", value);
        }
        return hashMap;
    }

}
