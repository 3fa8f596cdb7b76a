/*
 * Stores and queries document revisions, the rows that tie an attachment to a document, through
 * Active Objects. Every read selects the same three columns and orders by ID, so lists come back
 * oldest first and single lookups pick either the lowest or the highest ID. Plain reads are
 * collected by findRevisions, while the grouped lookup streams straight into a map. Writes are a
 * plain create or bulk SQL deletes by attachment or document ids.
 */
package com.norvonex.jira.attachcategory.document.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.document.entity.AODocumentRevision;
import com.norvonex.jira.attachcategory.util.AOUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultDocumentRevisionDAO implements DocumentRevisionDAO {

    /**
     * Shared column list for every select here, so all reads load the same three columns.
     */
    private static final String COLUMNS =
            "ID, " + AODocumentRevision.DOCUMENT_ID + ", " + AODocumentRevision.ATTACHMENT_ID;

    private ActiveObjects ao;

    @Autowired
    public DefaultDocumentRevisionDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<AODocumentRevision> getDocRevisionByAttachmentId(long attachmentId) {
        // Ordering by ID with limit 1 returns the earliest revision when the same attachment is
        // linked more than once.
        Query query = Query.select(COLUMNS)
                .where("ATTACHMENT_ID = ?", attachmentId)
                .order("ID")
                .limit(1);
        return findRevisions(query).stream().findFirst();
    }

    @Override
    public List<AODocumentRevision> getDocRevisionsByAttachmentIds(Collection<Long> attachmentIds) {
        // Empty input returns an empty list, since an empty IN list would not be valid SQL.
        if (attachmentIds.isEmpty()) {
            return new ArrayList<>();
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(attachmentIds);
        Query query = Query.select(COLUMNS)
                .where("ATTACHMENT_ID IN (" + placeholderList + ")", AOUtil.toLongArray(attachmentIds))
                .order("ID");
        return findRevisions(query);
    }

    @Override
    public Optional<AODocumentRevision> getLastDocRevisionsByDocumentId(int documentId) {
        // Descending ID with limit 1 picks the most recently created revision; for example,
        // revisions 4, 9 and 12 of one document yield 12.
        Query query = Query.select(COLUMNS)
                .where("DOC_ID = ?", documentId)
                .order("ID DESC")
                .limit(1);
        return findRevisions(query).stream().findFirst();
    }

    @Override
    public List<AODocumentRevision> getDocRevisionsByDocumentId(int documentId) {
        // Delegates to the sorted variant, so both methods return the same ascending-ID list.
        return getSortedDocRevisionsByDocumentId(documentId);
    }

    @Override
    public List<AODocumentRevision> getSortedDocRevisionsByDocumentId(int documentId) {
        Query query = Query.select(COLUMNS)
                .where("DOC_ID = ?", documentId)
                .order("ID");
        return findRevisions(query);
    }

    @Override
    public Map<Integer, List<AODocumentRevision>> getSortedDocRevisionsByDocumentIds(Collection<Integer> documentIds) {
        Map<Integer, List<AODocumentRevision>> revisionsByDocumentId = new LinkedHashMap<>();
        if (documentIds.isEmpty()) {
            return revisionsByDocumentId;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(documentIds);
        Query query = Query.select(COLUMNS)
                .where("DOC_ID IN (" + placeholderList + ")", AOUtil.toIntegerArray(documentIds))
                .order("ID");
        // LinkedHashMap keys appear in the order each document's first revision is met, and each
        // list stays in ascending ID. For rows (5, doc 2), (7, doc 1), (9, doc 2) the result is
        // {2=[5, 9], 1=[7]}. Documents without revisions get no key, so callers must handle a
        // missing entry.
        ao.stream(AODocumentRevision.class, query, aoDocumentRevision ->
                revisionsByDocumentId.computeIfAbsent(aoDocumentRevision.getDocumentId(), id -> new LinkedList<>())
                        .add(aoDocumentRevision));
        return revisionsByDocumentId;
    }

    @Override
    public void createDocRevision(int documentId, long attachmentId) {
        ao.create(AODocumentRevision.class,
                new DBParam(AODocumentRevision.DOCUMENT_ID, documentId),
                new DBParam(AODocumentRevision.ATTACHMENT_ID, attachmentId));
    }

    @Override
    public void removeDocRevisionsByAttachmentIds(Collection<Long> attachmentIds) {
        // Skips the delete when no ids are given, avoiding an empty IN list.
        if (attachmentIds.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(attachmentIds);
        ao.deleteWithSQL(AODocumentRevision.class, "ATTACHMENT_ID IN (" + placeholderList + ")",
                AOUtil.toLongArray(attachmentIds));
    }

    @Override
    public void removeDocRevisionsByDocumentIds(Collection<Integer> documentIds) {
        if (documentIds.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(documentIds);
        ao.deleteWithSQL(AODocumentRevision.class, "DOC_ID IN (" + placeholderList + ")",
                AOUtil.toIntegerArray(documentIds));
    }

    private List<AODocumentRevision> findRevisions(Query query) {
        // A fresh list per call is filled by the stream callback in query order and handed to the
        // caller.
        List<AODocumentRevision> aoDocumentRevisions = new LinkedList<>();
        ao.stream(AODocumentRevision.class, query, aoDocumentRevisions::add);
        return aoDocumentRevisions;
    }
}
