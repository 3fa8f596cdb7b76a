package com.atlassian.query.order;

/* Stand-in for Atlassian's JQL SortOrder (stubs/). */
public enum SortOrder {
    ASC,
    DESC
}
