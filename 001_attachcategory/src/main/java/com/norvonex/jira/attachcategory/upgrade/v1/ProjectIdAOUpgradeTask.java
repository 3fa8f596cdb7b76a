/*
 * Upgrades the plugin's Active Objects data to model version 1 by filling in numeric project and
 * issue ids next to the stored keys. After migrating the tables, it resolves each stored project
 * key to a project id for attachment, category and settings rows. It then resolves each stored
 * issue key to an issue id for attachment and attachment-version rows. Rows whose key does not
 * resolve are left unchanged instead of failing the upgrade.
 */
package com.norvonex.jira.attachcategory.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.norvonex.jira.attachcategory.ao.entity.UserSettings;
import com.norvonex.jira.attachcategory.project.entity.ProjectCategory;
import com.norvonex.jira.attachcategory.upgrade.v3.IssueAttachmentsVersions;
import com.norvonex.jira.attachcategory.upgrade.v4.IssueAttachments;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectIdAOUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(ProjectIdAOUpgradeTask.class);

    private ProjectManager projectManager;
    private IssueManager issueManager;

    public ProjectIdAOUpgradeTask(ProjectManager projectManager, IssueManager issueManager) {
        this.projectManager = projectManager;
        this.issueManager = issueManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // This guard makes a call for a store that is already at version 1 or newer do nothing.
        if (currentVersion.isOlderThan(getModelVersion())) {
            log.info("Active Objects upgrade task(ProjectIdAOUpgradeTask) for Smart Attachments has started.");

            // Bring the entity tables up to date before filling in the id columns
            ao.migrate(IssueAttachments.class, ProjectCategory.class, UserSettings.class,
                    IssueAttachments.class, IssueAttachmentsVersions.class);

            for (IssueAttachments issueAttachment : ao.find(IssueAttachments.class)) {
                String projectKey = issueAttachment.getProjectKey();
                // Only current keys match, so rows holding a key that belongs to no current
                // project get null here and are skipped.
                Project project = projectManager.getProjectByCurrentKey(projectKey);
                if (project != null) {
                    issueAttachment.setProjectId(project.getId());
                    issueAttachment.save();
                }
            }

            for (ProjectCategory projectCategory : ao.find(ProjectCategory.class)) {
                String projectKey = projectCategory.getKey();
                Project project = projectManager.getProjectByCurrentKey(projectKey);
                if (project != null) {
                    projectCategory.setProjectId(project.getId());
                    projectCategory.save();
                }
            }

            for (UserSettings userSettings : ao.find(UserSettings.class)) {
                String projectKey = userSettings.getKey();
                Project project = projectManager.getProjectByCurrentKey(projectKey);
                if (project != null) {
                    userSettings.setProjectId(project.getId());
                    userSettings.save();
                }
            }

            // Issue rows are read in pages of 100 ordered by ID, with the total counted once
            // before paging. For example, 250 rows give offsets 0, 100 and 200, and the last page
            // holds 50 rows. Saving a row changes only its issue id and not its ID, so the
            // ordering and page boundaries stay stable while the loop writes.
            int count = ao.count(IssueAttachments.class);
            for (int i = 0; i < count; i += 100) {
                for (IssueAttachments issueAttachments : ao.find(IssueAttachments.class, Query.select().order("ID").offset(i).limit(100))) {
                    // The issue is looked up by its stored key; a key with no issue yields null,
                    // and that row keeps no issue id.
                    Issue issue = issueManager.getIssueObject(issueAttachments.getIssueKey());
                    if (issue != null) {
                        issueAttachments.setIssueId(issue.getId());
                        issueAttachments.save();
                    }
                }
            }
            // The version rows use the same paging, with the count taken again for that table.
            count = ao.count(IssueAttachmentsVersions.class);
            for (int i = 0; i < count; i += 100) {
                for (IssueAttachmentsVersions issueAttachmentsVersions : ao.find(IssueAttachmentsVersions.class, Query.select().order("ID").offset(i).limit(100))) {
                    Issue issue = issueManager.getIssueObject(issueAttachmentsVersions.getIssueKey());
                    if (issue != null) {
                        issueAttachmentsVersions.setIssueId(issue.getId());
                        issueAttachmentsVersions.save();
                    }
                }
            }
            log.info("Active Objects upgrade task(ProjectIdAOUpgradeTask) for Smart Attachments finished successfully!");
        }
    }
}
