/*
 * Declares the storage contract for pending document uploads; the Active Objects Transactional
 * annotation runs each method call within a transaction.
 */
package com.norvonex.jira.attachcategory.document.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.document.entity.AODocumentTmpAttachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Files announced as new revisions of a document but not uploaded yet ("tmp attachments"), by name.
 */
@Transactional
public interface DocumentTmpAttachmentDAO {

    Optional<AODocumentTmpAttachment> findLastTmpAttachmentsByName(long issueId, String name);

    void createTmpAttachment(long issueId, int documentId, String name);

    /**
     * The cutoff uses the same milliseconds as the recorded creation time, and only rows of the
     * given issue are affected.
     */
    void removeTmpAttachmentsOlderThanTimestamp(long issueId, long timestamp);

    void removeTmpAttachment(AODocumentTmpAttachment tmpAttachment);

    Map<Integer, List<String>> getTmpAttachmentNamesByDocumentIds(Collection<Integer> documentIds);

    void removeTmpAttachmentsByDocumentIds(Collection<Integer> documentIds);
}
