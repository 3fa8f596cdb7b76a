/*
 * Holds a category built entirely from constructor arguments. Every getter returns the stored
 * value or reference, except getAttachments(true), which merges in the attachments of each
 * document.
 */
package com.norvonex.jira.attachcategory.facade.entity.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.ArrayList;
import java.util.List;

public class AttachmentCategoryImpl implements AttachmentCategory {

    private int id;
    private String name;
    /**
     * Backs isDefault().
     */
    private boolean basic;
    private List<Document> documents;
    private List<Attachment> attachments;
    private List<TempAttachment> tempAttachments;

    public AttachmentCategoryImpl(int id, String name, boolean basic, List<Document> documents, List<Attachment> attachments, List<TempAttachment> tempAttachments){
        this.id = id;
        this.name = name;
        this.basic = basic;
        this.documents = documents;
        this.attachments = attachments;
        this.tempAttachments = tempAttachments;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDefault() {
        return basic;
    }

    @Override
    public List<Document> getDocuments() {
        return documents;
    }

    @Override
    public List<Attachment> getAttachments(boolean overall) {
        // Passing true builds a new list with the category's own attachments first, then each
        // document's attachments in document order. For example, 2 own attachments plus documents
        // holding 1 and 3 give 6 entries. Edits to that copy leave the stored lists untouched,
        // unlike the false branch, which returns the stored list itself.
        if (overall) {
            List<Attachment> allAttachments = new ArrayList<>(attachments);
            documents.forEach(document -> allAttachments.addAll(document.getAttachments()));
            return allAttachments;
        } else {
            return attachments;
        }
    }

    @Override
    public List<TempAttachment> getTempAttachments() {
        return tempAttachments;
    }
}
