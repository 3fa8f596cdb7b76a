/*
 * Holds a document's id, name and attachment list as passed to the constructor. The getters return
 * those same values, with the list handed back by reference.
 */
package com.norvonex.jira.attachcategory.facade.entity.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.List;

public class DocumentImpl implements Document {

    private int id;
    private String name;
    private List<Attachment> attachments;

    public DocumentImpl(int id, String name, List<Attachment> attachments){
        this.id = id;
        this.name = name;
        this.attachments = attachments;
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
    public List<Attachment> getAttachments() {
        return attachments;
    }
}
