/*
 * Copies the per-issue attachment JSON from ISSUE_ATTACHMENTS into one row per attachment during
 * the upgrade to model version 4. upgrade keeps the ActiveObjects handle in a field for the
 * helpers, migrates the schema for the old and new entities, then streams every old row. Each
 * row's ATTACHES string is deserialized into Attachments. Every attachment ID then becomes an
 * AOAttachment and every temporary file name an AOTempAttachment, both tagged with the row's issue
 * and category.
 */
package com.norvonex.jira.attachcategory.upgrade.v4;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.jira.attachcategory.attachment.entity.AOAttachment;
import com.norvonex.jira.attachcategory.attachment.entity.AOTempAttachment;
import com.norvonex.jira.attachcategory.util.CategoryUtil;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade task for Issue Attachment.
 */
public class IssueAttachmentUpgradeTask implements ActiveObjectsUpgradeTask {

    private final static Logger log = LoggerFactory.getLogger(IssueAttachmentUpgradeTask.class);

    /**
     * This is assigned at the start of upgrade and used by all helpers, so none of them may run
     * before it.
     */
    private ActiveObjects ao;
    private JsonSerializer jsonSerializer;

    public IssueAttachmentUpgradeTask() {
        this.jsonSerializer = new JsonSerializer();
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("4");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        this.ao = ao;
        log.info("Active Object upgrade task(IssueAttachmentUpgradeTask) for Smart Attachments has started.");
        prepareForMigration();
        getIssueAttachmentsAndStoreInNewTables();
        log.info("Active Object upgrade task(IssueAttachmentUpgradeTask) for Smart Attachments finished successfully!");
    }

    private void prepareForMigration() {
        ao.migrate(IssueAttachments.class, AOAttachment.class, AOTempAttachment.class);
    }

    private void getIssueAttachmentsAndStoreInNewTables() {
        final Query query = Query.select("ID, ISSUE_ID, PROJECT_ID, CAT_ID, ATTACHES");
        ao.stream(IssueAttachments.class, query, issueAttachments -> {

            final Long issueId = issueAttachments.getIssueId();
            final Long projectId = issueAttachments.getProjectId();
            // Rows with no CAT_ID fall back to the ID of the category returned by
            // CategoryUtil.createDefaultCategory; this value is worked out before the null checks
            // below.
            final int categoryId = issueAttachments.getCatId() != null ? issueAttachments.getCatId() : CategoryUtil.createDefaultCategory().getId();
            // Rows missing a project or issue ID are left out; returning from the lambda skips
            // only this row, and the stream continues.
            if (projectId == null || issueId == null) return;

            Attachments attachments = getAttachments(issueAttachments.getAttaches());

            createAOAttachmentsByIds(projectId, issueId, categoryId, attachments.getIds());
            createAOAttachmentsByTempNames(issueId, categoryId, attachments.getTmpFiles());
        });
    }

    /**
     * A null, empty or whitespace-only string gives an empty Attachments with no IDs and no
     * temporary files, so the row creates nothing.
     */
    private Attachments getAttachments(String attaches) {
        return StringUtils.isNotBlank(attaches) ?
                jsonSerializer.deserialize(attaches, Attachments.class) :
                new Attachments();
    }

    private void createAOAttachmentsByIds(Long projectId, Long issueId, int categoryId, List<Long> attachmentIds) {
        for (Long attachmentId : attachmentIds) {
            if (attachmentId == null) continue;

            final AOAttachment aoAttachment = ao.create(AOAttachment.class);
            aoAttachment.setProjectId(projectId);
            aoAttachment.setAttachmentId(attachmentId);
            aoAttachment.setCategoryId(categoryId);
            aoAttachment.setIssueId(issueId);
            aoAttachment.save();
        }
    }

    /**
     * Creates one AOTempAttachment per name per user: {"u1": ["a.png", "b.pdf"]} creates two rows
     * with USER_NAME u1. Column values are passed in the insert itself, and no project ID is
     * stored on these rows.
     */
    private void createAOAttachmentsByTempNames(Long issueId, int categoryId, Map<String, List<String>> attachmentByUserName) {
        for (Map.Entry<String, List<String>> userAttachments: attachmentByUserName.entrySet()) {
            String userName = userAttachments.getKey();
            List<String> attachmentNames = userAttachments.getValue();

            for (String attachmentName: attachmentNames) {
                final AOTempAttachment attachment = ao.create(AOTempAttachment.class,
                        new DBParam("ISSUE_ID", issueId),
                        new DBParam("USER_NAME", userName),
                        new DBParam("CATEGORY_ID", categoryId),
                        new DBParam("ATTACHMENT_NAME", attachmentName));
                attachment.save();
            }

        }
    }
}
