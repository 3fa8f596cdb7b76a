/*
 * Workflow validator that checks the categories named in the comma-separated "categoryName"
 * argument through WorkflowFunctions. When a check returns false, it passes the configured names
 * to showCategoryNotEmptyErrors. It does nothing when no names are configured or when none resolve
 * to a category in the issue's project. The create-issue form is checked against project-level
 * Category objects, while other transitions use SmartCategory objects resolved for the caller.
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
import com.norvonex.jira.attachcategory.entity.SmartCategory;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.util.CategoryUtil;
import com.norvonex.jira.attachcategory.workflow.WorkflowFunctions;

import java.util.Collection;
import java.util.Map;

public class CategoryNotEmpty extends AbstractValidator {

    private WorkflowFunctions workflowFunctions;

    public CategoryNotEmpty(@ComponentImport I18nResolver i18n,
                            LicenseManager licenseManager,
                            WorkflowFunctions workflowFunctions) {
        super(i18n, licenseManager);
        this.workflowFunctions = workflowFunctions;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // The base-class check runs before any argument is read, so it applies even when no
        // category is configured.
        super.validate(transientVars, args, ps);
        try {
            final Issue issue = getIssue(transientVars);
            final String separatedByCommasCategories = (String) args.get("categoryName");
            Collection<String> categoryNames = CategoryUtil.separateCategoryNames(separatedByCommasCategories);

            // An empty list after splitting means there is nothing to enforce, so the transition
            // passes without any lookup.
            if (categoryNames.isEmpty()) {
                // no category, ignore this
                return;
            }

            ApplicationUser callerUser = WorkflowUtil.getCallerUser(transientVars);

            Collection<Category> categories = workflowFunctions.getCategoryByNames(categoryNames, issue.getProjectId());
            if (categories.isEmpty()) {
                // no scheme for pid, ignore this.
                return;
            }

            // The create form uses the already resolved Category objects and the issue. Other
            // transitions resolve the names again for the caller into SmartCategory objects.
            if (isCreateIssueForm(transientVars)) {
                if (!workflowFunctions.checkCategoryNotEmptyWhileIssueCreating(args, issue, categories)) {
                    // The error text holds every configured name joined back into one
                    // comma-separated string, not only the names that resolved.
                    workflowFunctions.showCategoryNotEmptyErrors(args, CategoryUtil.convertCategoryNamesToSeparatedByCommasString(categoryNames));
                }
            } else {
                Collection<SmartCategory> smartCategories = workflowFunctions.getCategoryByNames(categoryNames, issue, callerUser);
                if (!workflowFunctions.checkCategoriesNotEmpty(args, smartCategories, callerUser)) {
                    workflowFunctions.showCategoryNotEmptyErrors(args, CategoryUtil.convertCategoryNamesToSeparatedByCommasString(categoryNames));
                }
            }
        } catch (DataAccessException e) {
            // Only DataAccessException is translated here; other exceptions from the helpers
            // propagate unchanged.
            throw new InvalidInputException(i18n.getText("attach.cat.workflow.validator.error.validation-has-failed"));
        }
    }

}
