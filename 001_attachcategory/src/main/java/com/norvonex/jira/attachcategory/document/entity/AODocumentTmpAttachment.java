/*
 * Active Objects entity for the DOCUMENT_TMP table, recording a pending file by name against an
 * issue and a document. Both ids are indexed for lookups, and the creation date is held as a Long
 * timestamp in CREATE_DATE. Issue id and name use Active Objects' default column naming.
 */
package com.norvonex.jira.attachcategory.document.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("DOCUMENT_TMP")
public interface AODocumentTmpAttachment extends Entity {
    String ISSUE_ID = "ISSUE_ID";
    String DOCUMENT_ID = "DOC_ID";
    String NAME = "NAME";
    String CREATE_DATE = "CREATE_DATE";

    @Indexed
    Long getIssueId();

    void setIssueId(Long issueId);

    @Indexed
    @Accessor(DOCUMENT_ID)
    int getDocumentId();

    @Mutator(DOCUMENT_ID)
    void setDocumentId(int id);

    String getName();

    void setName(String name);

    @Accessor(CREATE_DATE)
    Long getCreateDateTimestamp();

    @Mutator(CREATE_DATE)
    void setCreateDateTimestamp(Long date);
}
