/*
 * Jira workflow validator factory that prepares Velocity parameters for the validator's edit and
 * view screens and converts submitted form values into stored descriptor arguments. Both screens
 * read the saved "userName" argument, which may hold a comma-separated list, and add a flag
 * telling the template whether it names more than one user.
 */
package com.norvonex.jira.attachcategory.workflow.validators;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.norvonex.jira.attachcategory.workflow.CustomWorkflowPluginFactory;
import com.norvonex.jira.attachcategory.workflow.WorkflowAnalyticsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UploaderIsUserImpl extends CustomWorkflowPluginFactory implements WorkflowPluginValidatorFactory {

    private I18nResolver i18n;

    public UploaderIsUserImpl(WorkflowAnalyticsHelper workflowAnalyticsHelper,
                              @ComponentImport I18nResolver i18n) {
        super(workflowAnalyticsHelper);
        this.i18n = i18n;
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // The edit screen is filled with exactly the same parameters as the view screen.
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        if (!(descriptor instanceof ValidatorDescriptor)) {
            // A descriptor of any other type is rejected with a localized message.
            throw new IllegalArgumentException(i18n.getText("attach.cat.workflow.error.validator-descriptor"));
        }
        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        final String userName = (String) validatorDescriptor.getArgs().get("userName");
        velocityParams.put("userName", userName);
        velocityParams.put("i18n", i18n);

        List<String> users = new ArrayList<>();
        // The list is filled only when a comma is present: "a,b" gives two entries, so "several"
        // is true, while "a," splits to one entry because split drops trailing empty strings.
        if (userName.contains(",")) {
            users = Arrays.asList(userName.trim().split(","));
        }
        velocityParams.put("several", users.size() > 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> validatorParams) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        if (validatorParams.containsKey("userName")) {
            String userNamesWithComma = extractSingleParam(validatorParams, "userName");
            // Trailing commas are removed before storing, so "a,b,," is saved as "a,b"; the key is
            // omitted entirely when the form lacks it.
            hashMap.put("userName", StringUtils.stripEnd(userNamesWithComma,","));
        }
        return hashMap;
    }
}
