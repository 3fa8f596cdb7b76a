package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

/* Stand-in for Atlassian's JQL Query (stubs/): a where clause and an order. */
public interface Query {
    Clause getWhereClause();

    OrderBy getOrderByClause();
}
