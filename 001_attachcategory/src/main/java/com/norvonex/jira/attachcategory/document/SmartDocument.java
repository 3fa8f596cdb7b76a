/*
 * Plain value object for a document, built with the Lombok builder, whose identity for equals and
 * hashCode is documentId alone.
 */
package com.norvonex.jira.attachcategory.document;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder(builderClassName = "Builder")
@AllArgsConstructor
@NoArgsConstructor
public class SmartDocument {

    private int documentId;
    
    /**
     * With Builder.Default, a builder that never sets these fields still produces 0 and empty
     * immutable lists instead of 0 and null.
     */
    @lombok.Builder.Default
    private long issueId = 0L;
    
    private String viewName;

    @lombok.Builder.Default
    private List<Long> attachmentIds = Collections.emptyList();
    
    @lombok.Builder.Default
    private List<String> attachmentTmpNames = Collections.emptyList();

    /**
     * Two documents with the same id are equal even if names or attachments differ; getClass
     * comparison keeps subclasses unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            SmartDocument document = (SmartDocument) o;
            return documentId == document.documentId;
        }
        return false;
    }

    // Documents are identified by documentId only, matching equals
    @Override
    public int hashCode() {
        return documentId;
    }
}
