/*
 * Keeps "documents", which are named groups of issue attachments where each attachment is one
 * revision, in three stores: documents, revisions linking a document to an attachment, and
 * temporary attachment names waiting on a document. Reads go through makeSmartDocuments, which
 * batch-loads revisions and temporary names for a set of documents and builds SmartDocument
 * values. Every revision created through createRevisionByAttachmentId also fires an issue event
 * via IssueEventService. Removing revisions deletes any document left with fewer than two
 * revisions, together with its temporary attachments and remaining revisions.
 */
package com.norvonex.jira.attachcategory.document;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.norvonex.jira.attachcategory.document.dao.DocumentDAO;
import com.norvonex.jira.attachcategory.document.dao.DocumentRevisionDAO;
import com.norvonex.jira.attachcategory.document.dao.DocumentTmpAttachmentDAO;
import com.norvonex.jira.attachcategory.document.entity.AODocument;
import com.norvonex.jira.attachcategory.document.entity.AODocumentRevision;
import com.norvonex.jira.attachcategory.document.entity.AODocumentTmpAttachment;
import com.norvonex.jira.attachcategory.event.IssueEventService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.java.ao.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentManager {

    private static final Logger log = LoggerFactory.getLogger(DocumentManager.class);

    /**
     * 7 days = 604,800,000 ms; the age limit used when purging temporary attachments.
     */
    private Long ONE_WEEK_IN_MS = TimeUnit.DAYS.toMillis(7);

    private DocumentDAO documentDAO;
    private DocumentRevisionDAO documentRevisionDAO;
    private DocumentTmpAttachmentDAO documentTmpAttachmentDAO;

    private IssueEventService issueEventService;

    @Autowired
    public DocumentManager(DocumentDAO documentDAO,
                           DocumentRevisionDAO documentRevisionDAO,
                           DocumentTmpAttachmentDAO documentTmpAttachmentDAO,
                           IssueEventService issueEventService) {
        this.documentDAO = documentDAO;
        this.documentRevisionDAO = documentRevisionDAO;
        this.documentTmpAttachmentDAO = documentTmpAttachmentDAO;

        this.issueEventService = issueEventService;
    }

    /**
     * The single document is wrapped in a one-element list so the batch builder can be reused;
     * makeSmartDocuments yields one result per input, so get(0) is present.
     */
    public Optional<SmartDocument> getSmartDocumentByDocumentId(int documentId) {
        return documentDAO
                .getDocument(documentId)
                .map(aoDocument -> {
                    List<AODocument> aoDocuments = Collections.singletonList(aoDocument);
                    List<SmartDocument> smartDocuments = makeSmartDocuments(aoDocuments);
                    return smartDocuments.get(0);
                });
    }

    List<SmartDocument> getSmartDocumentsByIssueId(long issueId) {
        List<AODocument> aoDocuments = documentDAO.getIssueDocuments(issueId);
        return makeSmartDocuments(aoDocuments);
    }

    /**
     * Two lookups: the revision holding the attachment gives the document id, which is then loaded
     * in full; empty when the attachment is in no document.
     */
    public Optional<SmartDocument> getSmartDocumentByAttachmentId(long attachmentId) {
        return documentRevisionDAO
                .getDocRevisionByAttachmentId(attachmentId)
                .map(AODocumentRevision::getDocumentId)
                .flatMap(this::getSmartDocumentByDocumentId);
    }

    /**
     * Loads the SmartDocuments of all given attachment ids at once; attachments of the same document
     * yield that document only once.
     *
     * @param attachmentIds All attachment id
     * @return All SmartDocuments by attachmentId
     */
    public List<SmartDocument> getSmartDocumentsByAttachmentIds(Collection<Long> attachmentIds) {
        Set<Integer> documentIds = getDocumentIdsByAttachmentIds(attachmentIds);
        List<AODocument> aoDocuments = documentDAO.getDocuments(documentIds);
        return makeSmartDocuments(aoDocuments);
    }

    Set<Integer> getDocumentIdsByAttachmentIds(Collection<Long> attachmentIds) {
        List<AODocumentRevision> aoDocumentRevisions = documentRevisionDAO.getDocRevisionsByAttachmentIds(attachmentIds);
        return getDocumentIdsFromAODocumentRevisions(aoDocumentRevisions);
    }

    /**
     * Walks the document's revisions from the end of the DAO's sort order back toward the given
     * attachment, collecting ids until it meets it. Example: sorted [a1, a2, a3, a4] and
     * attachmentId a2 gives reversed [a4, a3, a2, a1], so the result is [a4, a3]. If the
     * attachment is not in the list, every id is returned in reverse. The list is mutable because
     * SmartDocumentService appends to it.
     */
    List<Long> getAttachmentIdsAddedBefore(long attachmentId) {
        List<Long> attachmentIdsAddedBefore = new LinkedList<>();

        Optional<Integer> documentIdOptional = getDocumentIdByAttachmentId(attachmentId);
        if (!documentIdOptional.isPresent()) {
            // An attachment that belongs to no document yields an empty list.
            return attachmentIdsAddedBefore;
        }

        List<AODocumentRevision> aoDocumentRevisions = getSortedDocRevisionsByDocumentId(documentIdOptional.get());
        Collections.reverse(aoDocumentRevisions);

        for (AODocumentRevision revision : aoDocumentRevisions) {
            Long revisionAttachmentId = revision.getAttachmentId();
            // attachmentId is boxed to Long here, so equals compares values rather than
            // references.
            if (revisionAttachmentId.equals(attachmentId)) {
                break;
            }

            attachmentIdsAddedBefore.add(revisionAttachmentId);
        }

        return attachmentIdsAddedBefore;
    }

    Optional<Long> getLastAttachmentIdByDocumentId(int documentId) {
        return documentRevisionDAO.getLastDocRevisionsByDocumentId(documentId)
                .map(AODocumentRevision::getAttachmentId);
    }

    Optional<Long> findDocumentAndGetLastAttachmentId(long attachmentId) {
        return getDocumentIdByAttachmentId(attachmentId)
                .flatMap(this::getLastAttachmentIdByDocumentId);
    }

    /**
     * get(0) relies on the document having at least one revision, which holds because its id was
     * found through a revision of the given attachment.
     */
    Optional<Long> findDocumentAndGetFirstAttachmentId(long attachmentId) {
        return getDocumentIdByAttachmentId(attachmentId)
                .flatMap(documentId -> {
                    AODocumentRevision firstRevision = getSortedDocRevisionsByDocumentId(documentId).get(0);
                    return Optional.of(firstRevision.getAttachmentId());
                });
    }

    /**
     * Counts every revision of the attachment's document, or 0 when the attachment is in no
     * document.
     */
    int findDocumentAndGetQuantityOfRevisions(long attachmentId) {
        return getDocumentIdByAttachmentId(attachmentId)
                .map(documentId -> documentRevisionDAO.getDocRevisionsByDocumentId(documentId).size())
                .orElse(0);
    }

    public Optional<AODocumentTmpAttachment> getLastTmpAttachmentByAttachmentName(long issueId, String attachmentName) {
        return documentTmpAttachmentDAO.findLastTmpAttachmentsByName(issueId, attachmentName);
    }

    /**
     * Creates the document row, then one revision per attachment in list order, each firing its
     * own event; an empty list leaves a document with no revisions.
     */
    public int createDocument(long issueId, String viewName, List<Long> attachmentIds, ApplicationUser user) {
        int documentId = documentDAO.createDocument(issueId, viewName).getID();
        attachmentIds.forEach(attachmentId -> createRevisionByAttachmentId(issueId, documentId, attachmentId, user));
        return documentId;
    }

    public int createDocument(long issueId, String viewName, long attachmentId, ApplicationUser user) {
        int documentId = documentDAO.createDocument(issueId, viewName).getID();

        log.debug("Create document {} from attachment {}", documentId, attachmentId);
        createRevisionByAttachmentId(issueId, documentId, attachmentId, user);

        return documentId;
    }

    public void createRevisionByAttachmentId(long issueId, int documentId, long attachmentId, ApplicationUser user) {
        log.debug("Create revision by attachmentId");
        // The revision is stored before the event is fired, so event handlers can already find it.
        documentRevisionDAO.createDocRevision(documentId, attachmentId);
        issueEventService.triggerAddAttachmentIntoDocumentEvent(issueId, attachmentId, documentId, user);
    }

    /**
     * One temporary row per name; getLastTmpAttachmentByAttachmentName and
     * convertTmpAttachmentToDocumentRevision later look these up and turn them into revisions.
     */
    public void createTmpAttachmentsByAttachmentNames(long issueId, int documentId, List<String> attachmentNames) {
        for (String attachmentName : attachmentNames) {
            documentTmpAttachmentDAO.createTmpAttachment(issueId, documentId, attachmentName);
        }
    }

    public void renameDocument(int documentId, String newViewName) {
        documentDAO.renameDocument(documentId, newViewName);
    }

    /**
     * Affected document ids are collected before the revisions are deleted, because afterwards the
     * attachment ids no longer lead to any document. Documents with zero or one remaining revision
     * are then deleted. Example: doc 5 with attachments 10, 11, 12 losing 10 keeps two and stays.
     * Doc 6 with 20, 21 losing 20 keeps one and is removed. Doc 7 with only 30 losing 30 has none
     * left and is removed too.
     */
    public void removeRevisions(Collection<Long> attachmentIds) {
        Set<Integer> sourceDocumentIds = getDocumentIdsByAttachmentIds(attachmentIds);
        documentRevisionDAO.removeDocRevisionsByAttachmentIds(attachmentIds);

        List<Integer> documentIdsForRemove = new LinkedList<>();
        Map<Integer, List<AODocumentRevision>> revisionsByDocumentId =
                documentRevisionDAO.getSortedDocRevisionsByDocumentIds(sourceDocumentIds);

        List<Integer> checkedDocumentIds = new ArrayList<>();
        for (Map.Entry<Integer, List<AODocumentRevision>> entry : revisionsByDocumentId.entrySet()) {
            Integer documentId = entry.getKey();

            List<AODocumentRevision> documentRevisions = entry.getValue();

            checkedDocumentIds.add(documentId);

            if (documentRevisions.size() < 2) {
                documentIdsForRemove.add(documentId);
            }
        }

        // Documents with no revisions left have no entry in the map; when the counts differ, the
        // ids not seen in the map are added by set difference.
        if (sourceDocumentIds.size() != checkedDocumentIds.size()) {
            sourceDocumentIds.removeAll(checkedDocumentIds);
            documentIdsForRemove.addAll(sourceDocumentIds);
        }

        removeDocumentsByIds(documentIdsForRemove);
    }

    public void removeNotActualTmpAttachmentsByIssueId(Issue issue) {
        // Cutoff is now minus one week, e.g. now = 1,000,000,000 ms gives 395,200,000 ms.
        Long weekAgoMs = System.currentTimeMillis() - ONE_WEEK_IN_MS;
        documentTmpAttachmentDAO.removeTmpAttachmentsOlderThanTimestamp(issue.getId(), weekAgoMs);
    }

    public void convertTmpAttachmentToDocumentRevision(AODocumentTmpAttachment tmpAttachment,
                                                       long attachmentId,
                                                       ApplicationUser user) {
        // Both ids are read from the entity before it is removed, since they are needed afterwards
        // to create the revision.
        int documentId = tmpAttachment.getDocumentId();
        Long issueId = tmpAttachment.getIssueId();

        documentTmpAttachmentDAO.removeTmpAttachment(tmpAttachment);
        createRevisionByAttachmentId(issueId, documentId, attachmentId, user);
    }

    /**
     * Returns the document that already contains the attachment, or creates one named after the
     * attachment's file name with that attachment as its only revision. The new document is then
     * reloaded so callers get the same fully built form as for an existing one.
     */
    public SmartDocument getOrCreateDocumentForAttachment(@Nonnull Attachment attachment,
                                                          long issueId,
                                                          @Nonnull ApplicationUser user) {

        long parentAttachmentId = attachment.getId();
        String parentAttachmentFileName = attachment.getFilename();
        return getSmartDocumentByAttachmentId(parentAttachmentId)
                .orElseGet(() -> {
                    int documentId = createDocument(issueId, parentAttachmentFileName, parentAttachmentId, user);
                    // get() is expected to succeed because the document was created just before.
                    return getSmartDocumentByDocumentId(documentId).get();
                });
    }


    // Get data from DB

    private List<AODocumentRevision> getSortedDocRevisionsByDocumentId(int documentId) {
        return documentRevisionDAO.getSortedDocRevisionsByDocumentId(documentId);
    }

    /**
     * Uses two batched queries for all given documents instead of one query per document. The
     * output keeps the input order, with exactly one SmartDocument per input.
     */
    private List<SmartDocument> makeSmartDocuments(List<AODocument> documents) {
        List<Integer> documentIds = documents.stream()
                .map(Entity::getID)
                .collect(Collectors.toList());

        Map<Integer, List<AODocumentRevision>> aoDocumentRevisionsByDocumentId =
                documentRevisionDAO.getSortedDocRevisionsByDocumentIds(documentIds);
        Map<Integer, List<String>> tmpAttachmentNamesByDocumentId =
                documentTmpAttachmentDAO.getTmpAttachmentNamesByDocumentIds(documentIds);

        List<SmartDocument> smartDocuments = new LinkedList<>();
        for (AODocument aoDocument : documents) {
            int documentId = aoDocument.getID();
            // A document with no revisions gets an empty, mutable attachment list.
            List<Long> attachmentIds = aoDocumentRevisionsByDocumentId.containsKey(documentId) ?
                    getAttachmentIdsFromRevisions(aoDocumentRevisionsByDocumentId.get(documentId)) :
                    new ArrayList<>();

            // computeIfAbsent also stores the empty list in the map returned by the DAO, so
            // documents without temporary names get an empty list too.
            List<String> tmpAttachmentNames = tmpAttachmentNamesByDocumentId.computeIfAbsent(documentId, i -> new ArrayList<>());

            SmartDocument smartDocument = SmartDocument.builder()
                    .issueId(aoDocument.getIssueId())
                    .documentId(documentId)
                    .viewName(aoDocument.getViewName())
                    .attachmentIds(attachmentIds)
                    .attachmentTmpNames(tmpAttachmentNames)
                    .build();
            smartDocuments.add(smartDocument);
        }

        return smartDocuments;
    }

    /**
     * Dependent rows (temporary attachments, then revisions) are deleted before the document rows;
     * an empty collection skips all three DAO calls.
     */
    private void removeDocumentsByIds(Collection<Integer> documentIds) {
        if(!documentIds.isEmpty()) {
            documentTmpAttachmentDAO.removeTmpAttachmentsByDocumentIds(documentIds);
            documentRevisionDAO.removeDocRevisionsByDocumentIds(documentIds);
            documentDAO.removeDocuments(documentIds);
        }
    }

    /**
     * Keeps the DAO's revision order, so SmartDocument.attachmentIds follows the same ordering.
     */
    private List<Long> getAttachmentIdsFromRevisions(List<AODocumentRevision> documentRevisions) {
        List<Long> attachmentIds = new LinkedList<>();
        for (AODocumentRevision aoDocumentRevision : documentRevisions) {
            attachmentIds.add(aoDocumentRevision.getAttachmentId());
        }

        return attachmentIds;
    }

    private Optional<Integer> getDocumentIdByAttachmentId(long attachmentId) {
        return documentRevisionDAO.getDocRevisionByAttachmentId(attachmentId)
                .map(AODocumentRevision::getDocumentId);
    }

    /**
     * Collecting into a set collapses several revisions of one document into a single id.
     */
    private Set<Integer> getDocumentIdsFromAODocumentRevisions(List<AODocumentRevision> aoDocumentRevisions) {
        return aoDocumentRevisions.stream()
                .map(AODocumentRevision::getDocumentId)
                .collect(Collectors.toSet());
    }
}
