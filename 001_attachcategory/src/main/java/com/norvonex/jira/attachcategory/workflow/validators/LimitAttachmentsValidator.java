/*
 * Workflow validator that resolves the single category named in "categoryName" for the issue and
 * caller, then passes it to a WorkflowFunctions files-limit check. The create-issue form and
 * ordinary transitions call separate checks. When the argument is missing, blank or names no
 * category known to SchemeCategoryManager, the validator does nothing.
 */
package com.norvonex.jira.attachcategory.workflow.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.Category;
import com.norvonex.jira.attachcategory.workflow.WorkflowFunctions;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class LimitAttachmentsValidator extends AbstractValidator {
    private WorkflowFunctions workflowFunctions;
    private SchemeCategoryManager schemeCategoryManager;

    public LimitAttachmentsValidator(@ComponentImport I18nResolver i18n,
                                     LicenseManager licenseManager,
                                     WorkflowFunctions workflowFunctions,
                                     SchemeCategoryManager schemeCategoryManager) {
        super(i18n, licenseManager);
        this.workflowFunctions = workflowFunctions;
        this.schemeCategoryManager = schemeCategoryManager;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        super.validate(transientVars, args, ps);
        Issue issue = getIssue(transientVars);
        ApplicationUser user = WorkflowUtil.getCallerUser(transientVars);
        // A null, whitespace-only or unmatched name gives an empty Optional. A value such as "
        // Docs " is trimmed to "Docs" before the lookup.
        Optional<String> nameOptional = Optional.ofNullable((String) args.get("categoryName"));
        Optional<Category> categoryOptional = nameOptional.map(String::trim)
                .filter(StringUtils::isNotBlank)
                .flatMap(categoryName -> schemeCategoryManager.getCategoryByName(categoryName, issue, user));

        if (categoryOptional.isPresent()) {
            final Category category = categoryOptional.get();
            // Create-form checks receive only the arguments, issue and category. Other transitions
            // also pass the caller.
            if (isCreateIssueForm(transientVars)) {
                workflowFunctions.checkCategoryFilesLimitWhileIssueCreating(args, issue, category);
            } else {
                workflowFunctions.checkCategoryFilesLimit(args, issue, category, user);
            }
        }

    }

}
