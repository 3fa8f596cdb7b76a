package com.norvonex.jira.attachcategory.document.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.document.entity.AODocumentRevision;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Revisions of documents: each revision is an attachment. Revisions are ordered by their ID,
 * so the last revision of a document is its current one.
 */
@Transactional
public interface DocumentRevisionDAO {

    Optional<AODocumentRevision> getDocRevisionByAttachmentId(long attachmentId);

    List<AODocumentRevision> getDocRevisionsByAttachmentIds(Collection<Long> attachmentIds);

    Optional<AODocumentRevision> getLastDocRevisionsByDocumentId(int documentId);

    List<AODocumentRevision> getDocRevisionsByDocumentId(int documentId);

    List<AODocumentRevision> getSortedDocRevisionsByDocumentId(int documentId);

    Map<Integer, List<AODocumentRevision>> getSortedDocRevisionsByDocumentIds(Collection<Integer> documentIds);

    void createDocRevision(int documentId, long attachmentId);

    void removeDocRevisionsByAttachmentIds(Collection<Long> attachmentIds);

    void removeDocRevisionsByDocumentIds(Collection<Integer> documentIds);
}
