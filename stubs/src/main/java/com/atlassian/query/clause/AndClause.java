package com.atlassian.query.clause;

import java.util.List;

/* Stand-in for Atlassian's JQL AndClause (stubs/). */
public class AndClause implements Clause {
    private final List<Clause> clauses;

    public AndClause(List<Clause> clauses) {
        this.clauses = clauses;
    }

    public String getName() {
        return "AND";
    }

    public List<Clause> getClauses() {
        return clauses;
    }
}
