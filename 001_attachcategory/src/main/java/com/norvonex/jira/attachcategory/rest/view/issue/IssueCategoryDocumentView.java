/*
 * Holds one document of an issue category: its id, its name and the ids of its attachments. The
 * constructor's documentId and viewName become id and name, and the collection is stored as given,
 * without a copy.
 */
package com.norvonex.jira.attachcategory.rest.view.issue;

import java.util.Collection;

public class IssueCategoryDocumentView {

    private Integer id;

    private String name;

    private Collection<Long> attachmentIds;

    public IssueCategoryDocumentView(Integer documentId, String viewName, Collection<Long> attachmentIds) {
        this.id = documentId;
        this.name = viewName;
        this.attachmentIds = attachmentIds;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Collection<Long> getAttachmentIds() {
        return attachmentIds;
    }
}
