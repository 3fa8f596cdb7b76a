/*
 * Tracks pending document uploads as rows holding issue id, document id, file name and creation
 * time. A pending row is written with createTmpAttachment and later found by issue and name with
 * findLastTmpAttachmentsByName. Rows are deleted singly, by document ids, or by age within one
 * issue. Creation times come from the system clock in milliseconds and are compared only against a
 * cutoff the caller supplies.
 */
package com.norvonex.jira.attachcategory.document.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.document.entity.AODocumentTmpAttachment;
import com.norvonex.jira.attachcategory.util.AOUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultDocumentTmpAttachmentDAO implements DocumentTmpAttachmentDAO {

    private ActiveObjects ao;

    @Autowired
    public DefaultDocumentTmpAttachmentDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<AODocumentTmpAttachment> findLastTmpAttachmentsByName(long issueId, String name) {
        // When several pending rows share issue and name, descending ID with limit 1 returns the
        // newest.
        Query query = Query.select()
                .where("ISSUE_ID = ? AND NAME = ?", issueId, name)
                .order("ID DESC")
                .limit(1);
        AODocumentTmpAttachment[] tmpAttachments = ao.find(AODocumentTmpAttachment.class, query);
        return tmpAttachments.length > 0 ? Optional.of(tmpAttachments[0]) : Optional.empty();
    }

    @Override
    public void createTmpAttachment(long issueId, int documentId, String name) {
        // CREATE_DATE is stamped with System.currentTimeMillis(), the same epoch-millisecond scale
        // the age cleanup compares against.
        ao.create(AODocumentTmpAttachment.class,
                new DBParam(AODocumentTmpAttachment.ISSUE_ID, issueId),
                new DBParam(AODocumentTmpAttachment.DOCUMENT_ID, documentId),
                new DBParam(AODocumentTmpAttachment.NAME, name),
                new DBParam(AODocumentTmpAttachment.CREATE_DATE, System.currentTimeMillis()));
    }

    @Override
    public void removeTmpAttachmentsOlderThanTimestamp(long issueId, long timestamp) {
        // Only strictly older rows of this issue are deleted. A cutoff of now minus 3,600,000 ms
        // removes entries created more than an hour ago, while a row created exactly at the cutoff
        // stays.
        ao.deleteWithSQL(AODocumentTmpAttachment.class, "ISSUE_ID = ? AND CREATE_DATE < ?", issueId, timestamp);
    }

    @Override
    public void removeTmpAttachment(AODocumentTmpAttachment tmpAttachment) {
        ao.delete(tmpAttachment);
    }

    @Override
    public Map<Integer, List<String>> getTmpAttachmentNamesByDocumentIds(Collection<Integer> documentIds) {
        // Names per document keep ascending ID order and repeated names are kept, but the HashMap
        // gives the documents no order; documents without pending rows are absent.
        Map<Integer, List<String>> namesByDocumentId = new HashMap<>();
        if (documentIds.isEmpty()) {
            return namesByDocumentId;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(documentIds);
        Query query = Query.select("ID, DOC_ID, NAME")
                .where("DOC_ID IN (" + placeholderList + ")", AOUtil.toIntegerArray(documentIds))
                .order("ID");
        ao.stream(AODocumentTmpAttachment.class, query, tmpAttachment ->
                namesByDocumentId.computeIfAbsent(tmpAttachment.getDocumentId(), id -> new LinkedList<>())
                        .add(tmpAttachment.getName()));
        return namesByDocumentId;
    }

    @Override
    public void removeTmpAttachmentsByDocumentIds(Collection<Integer> documentIds) {
        if (documentIds.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(documentIds);
        ao.deleteWithSQL(AODocumentTmpAttachment.class, "DOC_ID IN (" + placeholderList + ")",
                AOUtil.toIntegerArray(documentIds));
    }
}
