package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SortOrder;

/* Stand-in for Jira's JqlOrderByBuilder (stubs/). */
public class JqlOrderByBuilder {
    private final JqlQueryBuilder parent;

    JqlOrderByBuilder(JqlQueryBuilder parent) {
        this.parent = parent;
    }

    public JqlOrderByBuilder updatedDate(SortOrder order) {
        // Replaces any earlier sort; Jira's builder adds sorts instead.
        parent.setOrderBy(new OrderBy("updated", order));
        return this;
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }
}
