/*
 * Turns the JSON version lists stored per issue in ATTACHMENTS_VERSIONS into document rows during
 * the upgrade to model version 3. upgrade keeps the ActiveObjects handle in a field for the
 * private helpers, migrates the schema for the old and new entities, then streams every old row.
 * Each Versions entry in a row becomes one AODocument. It also gets one AODocumentRevision per
 * attachment ID and one AODocumentTmpAttachment per temporary name, all pointing at the new
 * document's ID.
 */
package com.norvonex.jira.attachcategory.upgrade.v3;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.norvonex.jira.attachcategory.document.entity.AODocument;
import com.norvonex.jira.attachcategory.document.entity.AODocumentRevision;
import com.norvonex.jira.attachcategory.document.entity.AODocumentTmpAttachment;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade task for document
 */
public class DocumentUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(DocumentUpgradeTask.class);

    private final JsonSerializer jsonSerializer = new JsonSerializer();

    /**
     * This is set at the start of upgrade and every helper reads it, so the helpers can only run
     * after that assignment.
     */
    private ActiveObjects ao = null;

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        this.ao = ao;
        log.info("Active Objects upgrade task(DocumentUpgradeTask) for Smart Attachments has started.");
        prepareForMigration();
        getVersionsAndCreateDocuments();
        log.info("Active Objects upgrade task(DocumentUpgradeTask) for Smart Attachments finished successfully!");
    }

    private void prepareForMigration() {
        ao.migrate(IssueAttachmentsVersions.class, AODocument.class, AODocumentRevision.class, AODocumentTmpAttachment.class);
    }

    private void getVersionsAndCreateDocuments() {
        // Only the ID, issue ID and JSON columns are fetched; the deprecated issue key is not
        // read.
        Query query = Query.select("ID, ISSUE_ID, VERSIONS");
        ao.stream(IssueAttachmentsVersions.class, query, row -> {
            IssueAttachmentsVersions issueAttachVersions = row;
            Long issueId = issueAttachVersions.getIssueId();
            // Rows with no issue ID create nothing.
            if (issueId != null) {
                for (Versions versions : getVersions(issueAttachVersions)) {
                    createDocumentAndRevisions(issueId, versions);
                }
            }
        });
    }

    private List<Versions> getVersions(IssueAttachmentsVersions issueAttachmentsVersions) {
        return jsonSerializer
                .deserialize(issueAttachmentsVersions.getVersions(), AttachmentsVersions.class)
                .getVersions();
    }

    /**
     * The document is saved first because its generated ID is the link stored on each revision and
     * temporary attachment.
     */
    private void createDocumentAndRevisions(Long issueId, Versions versions) {
        int documentId = createDocument(issueId, versions.getName());
        createAODocumentRevisions(documentId, versions.getIds());
        createAODocumentTmpAttachments(issueId, documentId, versions.getTmpNames());
    }

    private int createDocument(Long issueId, String documentName) {
        AODocument document = ao.create(AODocument.class);
        document.setViewName(documentName);
        document.setIssueId(issueId);
        document.save();
        return document.getID();
    }

    private void createAODocumentRevisions(int documentId, List<Long> attachmentIds) {
        for (Long attachmentId : attachmentIds) {
            AODocumentRevision revision = ao.create(AODocumentRevision.class);
            revision.setAttachmentId(attachmentId);
            revision.setDocumentId(documentId);
            revision.save();
        }
    }

    private void createAODocumentTmpAttachments(Long issueId, int documentId, List<String> tmpAttachmentNames) {
        // This is read once per document, so all temporary attachments of one document get the
        // same creation timestamp.
        Long creationTimestamp = System.currentTimeMillis();
        for (String tmpAttachmentName : tmpAttachmentNames) {
            AODocumentTmpAttachment tmpAttachment = ao.create(AODocumentTmpAttachment.class);
            tmpAttachment.setName(tmpAttachmentName);
            tmpAttachment.setIssueId(issueId);
            tmpAttachment.setDocumentId(documentId);
            tmpAttachment.setCreateDateTimestamp(creationTimestamp);
            tmpAttachment.save();
        }
    }
}
