package com.atlassian.query.clause;

import java.util.List;

/* Stand-in for Atlassian's JQL Clause (stubs/): a terminal clause, or AND / OR of clauses. */
public interface Clause {
    String getName();

    List<Clause> getClauses();
}
