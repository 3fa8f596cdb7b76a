package com.atlassian.query.order;

/* Stand-in for Atlassian's JQL OrderBy (stubs/): one sort field (null for none). */
public class OrderBy {
    private final String field;
    private final SortOrder order;

    public OrderBy(String field, SortOrder order) {
        this.field = field;
        this.order = order;
    }

    public String getField() {
        return field;
    }

    public SortOrder getOrder() {
        return order;
    }
}
