package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

/* Stand-in for Atlassian's JQL TerminalClause (stubs/): field, operator ("=", "~", ">", "in") and values. */
public class TerminalClause implements Clause {
    private final String name;
    private final String operator;
    private final List<Object> values;

    public TerminalClause(String name, String operator, List<Object> values) {
        this.name = name;
        this.operator = operator;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public List<Object> getValues() {
        return values;
    }

    public List<Clause> getClauses() {
        return Collections.emptyList();
    }
}
