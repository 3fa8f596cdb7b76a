/*
 * Data access for document records: look up one document by id, all documents of an issue or a set
 * of ids, create one for an issue with a view name, rename one, and remove several by id.
 */
package com.norvonex.jira.attachcategory.document.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.jira.attachcategory.document.entity.AODocument;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

@Transactional
public interface DocumentDAO {

    Optional<AODocument> getDocument(int documentId);

    List<AODocument> getIssueDocuments(long issueId);

    List<AODocument> getDocuments(Collection<Integer> documentIds);

    AODocument createDocument(long issueId, String viewName);

    void renameDocument(int documentId, String viewName);

    void removeDocuments(Collection<Integer> documentIds);
}
