/*
 * Exposes a few DocumentManager queries to callers outside the package as simple collections.
 */
package com.norvonex.jira.attachcategory.document;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartDocumentService {

    private final DocumentManager documentManager;

    @Autowired
    public SmartDocumentService(DocumentManager documentManager) {
        this.documentManager = documentManager;
    }

    /**
     * Collected into a set, so documents sharing a view name yield that name once.
     */
    public Set<String> getDocumentViewNamesByIssueId(long issueId) {
        return documentManager.getSmartDocumentsByIssueId(issueId).stream()
                .map(SmartDocument::getViewName)
                .collect(Collectors.toSet());
    }

    /**
     * Appends the given attachment after the ids returned by getAttachmentIdsAddedBefore, e.g.
     * [a4, a3] becomes [a4, a3, a2] for a2. When the attachment belongs to no document, the result
     * is just [attachmentId].
     */
    public List<Long> getAttachmentIdsWithRevisionsAddedBefore(long attachmentId) {
        List<Long> attachmentIds = documentManager.getAttachmentIdsAddedBefore(attachmentId);
        attachmentIds.add(attachmentId);
        return attachmentIds;
    }
}
