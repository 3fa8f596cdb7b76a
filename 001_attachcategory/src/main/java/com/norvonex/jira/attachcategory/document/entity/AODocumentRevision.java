/*
 * Active Objects entity for the DOCUMENT_REVISION table: each row links an attachment id to a
 * document through the indexed DOC_ID column. The attachment id column has no annotation, so
 * Active Objects names it after the accessor.
 */
package com.norvonex.jira.attachcategory.document.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("DOCUMENT_REVISION")
public interface AODocumentRevision extends Entity {
    String DOCUMENT_ID = "DOC_ID";
    String ATTACHMENT_ID = "ATTACHMENT_ID";

    @Indexed
    @Accessor(DOCUMENT_ID)
    int getDocumentId();

    @Mutator(DOCUMENT_ID)
    void setDocumentId(int id);

    Long getAttachmentId();

    void setAttachmentId(Long attachmentId);
}
