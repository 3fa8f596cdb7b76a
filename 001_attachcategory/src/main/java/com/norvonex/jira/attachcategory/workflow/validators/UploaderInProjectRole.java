/*
 * Workflow validator that passes the project role id stored in "projectrole" to WorkflowFunctions
 * uploader checks. The create-issue form uses a separate call that also takes the caller. A
 * DataAccessException from either path becomes an InvalidInputException with a localized message.
 */
package com.norvonex.jira.attachcategory.workflow.validators;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.workflow.WorkflowFunctions;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public class UploaderInProjectRole extends AbstractValidator {

    private WorkflowFunctions workflowFunctions;

    public UploaderInProjectRole(@ComponentImport I18nResolver i18n,
                                 LicenseManager licenseManager,
                                 WorkflowFunctions workflowFunctions) {
        super(i18n, licenseManager);
        this.workflowFunctions = workflowFunctions;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        super.validate(transientVars, args, ps);
        try {
            // NumberUtils.toLong falls back to -1, so "10002" gives 10002 while "abc" or a missing
            // argument gives -1. That -1 is passed on to the helpers as the role id.
            final long projectRoleId = NumberUtils.toLong((String) args.get("projectrole"), -1);
            final Issue issue = getIssue(transientVars);
            // Only the create-form check receives the caller. The other check works from the issue
            // and role id alone.
            if (isCreateIssueForm(transientVars)) {
                ApplicationUser user = WorkflowUtil.getCallerUser(transientVars);
                workflowFunctions.uploaderInProjectRoleWhileIssueCreating(issue, user, projectRoleId);
            } else {
                workflowFunctions.uploaderInProjectRole(issue, projectRoleId);
            }
        } catch (DataAccessException e) {
            throw new InvalidInputException(i18n.getText("attach.cat.workflow.validator.error.validation-has-failed"));
        }
    }
}
