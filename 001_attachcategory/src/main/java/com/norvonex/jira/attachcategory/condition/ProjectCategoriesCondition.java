/*
 * Decides whether a Jira web fragment is shown for an issue, based on licensing, project
 * configuration and attachments. An inactive license always hides the fragment, and it also pulls
 * in a web resource so the page can react to that state. With an active license, the issue is
 * taken from the fragment's context, and the fragment needs a project scheme for that issue and
 * user. It also needs either edit permission on attachments or at least one existing attachment,
 * so read-only users still see it when there is something to look at.
 */
package com.norvonex.jira.attachcategory.condition;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.norvonex.jira.attachcategory.license.LicenseManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.scheme.dto.entity.ProjectScheme;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class ProjectCategoriesCondition extends AbstractWebCondition {

    private SmartPermissionManager smartPermissionManager;
    private AttachmentManager attachmentManager;
    private LicenseManager licenseManager;
    private JiraWebResourceManager webResourceManager;
    private SchemeCategoryManager schemeCategoryManager;

    @Autowired
    public ProjectCategoriesCondition(SmartPermissionManager smartPermissionManager,
                                      @ComponentImport AttachmentManager attachmentManager,
                                      LicenseManager licenseManager,
                                      @JiraImport JiraWebResourceManager webResourceManager,
                                      SchemeCategoryManager schemeCategoryManager) {
        this.smartPermissionManager = smartPermissionManager;
        this.attachmentManager = attachmentManager;
        this.licenseManager = licenseManager;
        this.webResourceManager = webResourceManager;
        this.schemeCategoryManager = schemeCategoryManager;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // Checked first so that no scheme, permission or attachment lookups run for an unlicensed
        // instance.
        if (!licenseManager.isActive()) {
            webResourceManager.requireResource("com.norvonex.jira.smart-attachments:license-inactive-resource");
            return false;
        }

        // The issue is read from the web fragment context parameters under the key "issue".
        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        Optional<ProjectScheme> projectSchemeOptional = schemeCategoryManager.getProjectScheme(issue, applicationUser);
        // Short-circuit order matters: without a scheme no permission or attachment query runs,
        // and the attachment list is fetched only when the user lacks edit permission.
        return projectSchemeOptional.isPresent()
                && (smartPermissionManager.canEditAttachments(issue, applicationUser) || !attachmentManager.getAttachments(issue).isEmpty());
    }
}
