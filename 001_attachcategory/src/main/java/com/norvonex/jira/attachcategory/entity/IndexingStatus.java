package com.norvonex.jira.attachcategory.entity;

// Progress of an indexing run: indexed and total counts and whether indexing is running.
public class IndexingStatus {

    /**
     * Starts as null. setIndexed must run before incrementIndexed, otherwise unboxing throws
     * NullPointerException.
     */
    private Long indexed;
    private Long total;
    private boolean indexing = false;

    public void setIndexed(Long indexed) {
        this.indexed = indexed;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public void setIndexing(boolean indexing) {
        this.indexing = indexing;
    }

    public Long getIndexed() {
        return indexed;
    }

    public Long getTotal() {
        return total;
    }

    public boolean getIndexing() {
        return indexing;
    }

    public void incrementIndexed() {
        indexed++;
    }
}
