package com.norvonex.jira.attachcategory.workflow.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.norvonex.jira.attachcategory.license.LicenseManager;

import java.util.Map;

/**
 * Base of the workflow validators of the app. Without an active licence every validator refuses the transition.
 */
public abstract class AbstractValidator implements Validator {

    protected I18nResolver i18n;
    private LicenseManager licenseManager;

    protected AbstractValidator(I18nResolver i18n, LicenseManager licenseManager) {
        this.i18n = i18n;
        this.licenseManager = licenseManager;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        if (!licenseManager.isActive()) {
            throw new InvalidInputException(i18n.getText("attach.cat.workflow.validator.error.license-inactive"));
        }
    }

    protected Issue getIssue(Map transientVars) {
        return (Issue) transientVars.get("issue");
    }

    /**
     * The validators of the create transition run before the issue is stored, so the issue has no id yet.
     */
    protected boolean isCreateIssueForm(Map transientVars) {
        Issue issue = getIssue(transientVars);
        return issue != null && issue.getId() == null;
    }
}
