/*
 * Holds one category of an issue: its id, its name, the attachment ids directly in it and its
 * documents as IssueCategoryDocumentView entries. The constructor stores the collection and the
 * list as given, without copying, so later changes to them show in this view.
 */
package com.norvonex.jira.attachcategory.rest.view.issue;

import java.util.Collection;
import java.util.List;

public class IssueCategoryView {

    private Integer id;

    private String name;

    private Collection<Long> attachmentIds;

    private List<IssueCategoryDocumentView> documents;

    public IssueCategoryView(Integer categoryId, String name, Collection<Long> attachmentIds, List<IssueCategoryDocumentView> documents) {
        this.id = categoryId;
        this.name = name;
        this.attachmentIds = attachmentIds;
        this.documents = documents;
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

    public List<IssueCategoryDocumentView> getDocuments() {
        return documents;
    }
}
