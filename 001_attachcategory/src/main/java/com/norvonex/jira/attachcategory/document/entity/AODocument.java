/*
 * Active Objects entity for the DOCUMENT table, pairing a view name with an issue id through
 * explicitly named columns; ALL joins the id and those columns into the column list "ID,
 * VIEW_NAME,ISSUE_ID".
 */
package com.norvonex.jira.attachcategory.document.entity;

import com.google.common.base.Joiner;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Table;

@Table("DOCUMENT")
public interface AODocument extends Entity {
    String VIEW_NAME = "VIEW_NAME";
    String ISSUE_ID = "ISSUE_ID";

    String ALL = "ID, " + Joiner.on(",").join(VIEW_NAME, ISSUE_ID);

    @Accessor(ISSUE_ID)
    Long getIssueId();

    @Mutator(ISSUE_ID)
    void setIssueId(Long issueId);

    @Accessor(VIEW_NAME)
    String getViewName();

    @Mutator(VIEW_NAME)
    void setViewName(String viewName);
}
