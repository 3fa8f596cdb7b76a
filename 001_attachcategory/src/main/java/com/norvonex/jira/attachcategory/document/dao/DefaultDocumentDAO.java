/*
 * Reads and writes document rows of the Active Objects table behind AODocument. Single lookups use
 * ao.find and take the first match. List queries go through findDocuments, which streams rows in
 * ID order into a new list. Writes go through ao.create, entity save or a bulk SQL delete. The
 * injected Active Objects instance is the only state.
 */
package com.norvonex.jira.attachcategory.document.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.norvonex.jira.attachcategory.document.entity.AODocument;
import com.norvonex.jira.attachcategory.util.AOUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultDocumentDAO implements DocumentDAO {

    private ActiveObjects ao;

    @Autowired
    public DefaultDocumentDAO(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<AODocument> getDocument(int documentId) {
        // Index 0 is taken when the ID matches; an unknown ID yields Optional.empty().
        AODocument[] aoDocuments = ao.find(AODocument.class, Query.select().where("ID = ?", documentId));
        return aoDocuments.length > 0 ? Optional.of(aoDocuments[0]) : Optional.empty();
    }

    @Override
    public List<AODocument> getIssueDocuments(long issueId) {
        Query query = Query.select(AODocument.ALL)
                .where("ISSUE_ID = ?", issueId)
                .order("ID");
        return findDocuments(query);
    }

    @Override
    public List<AODocument> getDocuments(Collection<Integer> documentIds) {
        // An empty collection would leave the IN list empty, which is not valid SQL, so an empty
        // list is returned without a query.
        if (documentIds.isEmpty()) {
            return new ArrayList<>();
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(documentIds);
        Query query = Query.select(AODocument.ALL)
                .where("ID IN (" + placeholderList + ")", AOUtil.toIntegerArray(documentIds))
                .order("ID");
        return findDocuments(query);
    }

    @Override
    public AODocument createDocument(long issueId, String viewName) {
        return ao.create(AODocument.class,
                new DBParam(AODocument.ISSUE_ID, issueId),
                new DBParam(AODocument.VIEW_NAME, viewName));
    }

    @Override
    public void renameDocument(int documentId, String viewName) {
        // An unknown documentId is ignored without error; save() is needed because the setter only
        // changes the entity in memory.
        getDocument(documentId).ifPresent(aoDocument -> {
            aoDocument.setViewName(viewName);
            aoDocument.save();
        });
    }

    @Override
    public void removeDocuments(Collection<Integer> documentIds) {
        // Returns before building SQL for the same empty IN list reason as getDocuments;
        // deleteWithSQL removes all matching rows in one statement.
        if (documentIds.isEmpty()) {
            return;
        }
        String placeholderList = AOUtil.getPlaceholderWithQuestionMarks(documentIds);
        ao.deleteWithSQL(AODocument.class, "ID IN (" + placeholderList + ")", AOUtil.toIntegerArray(documentIds));
    }

    private List<AODocument> findDocuments(Query query) {
        List<AODocument> aoDocuments = new LinkedList<>();
        ao.stream(AODocument.class, query, aoDocuments::add);
        return aoDocuments;
    }
}
