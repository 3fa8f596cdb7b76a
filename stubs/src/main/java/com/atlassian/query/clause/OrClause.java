package com.atlassian.query.clause;

import java.util.List;

/* Stand-in for Atlassian's JQL OrClause (stubs/). */
public class OrClause implements Clause {
    private final List<Clause> clauses;

    public OrClause(List<Clause> clauses) {
        this.clauses = clauses;
    }

    public String getName() {
        return "OR";
    }

    public List<Clause> getClauses() {
        return clauses;
    }
}
