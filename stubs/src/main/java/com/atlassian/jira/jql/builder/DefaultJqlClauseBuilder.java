package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/* Stand-in (stubs/): the clause builder behind JqlQueryBuilder.where(). */
class DefaultJqlClauseBuilder implements JqlClauseBuilder {
    private JqlQueryBuilder parent;

    DefaultJqlClauseBuilder(JqlQueryBuilder parent) {
        this.parent = parent;
    }

    public JqlClauseBuilder project(String... projects) {
        parent.add(new TerminalClause("project", "in", Arrays.<Object>asList(projects)));
        return this;
    }

    public JqlClauseBuilder status(String... statuses) {
        parent.add(new TerminalClause("status", "in", Arrays.<Object>asList(statuses)));
        return this;
    }

    public JqlClauseBuilder updatedAfter(Date date) {
        parent.add(new TerminalClause("updated", ">", Collections.<Object>singletonList(date)));
        return this;
    }

    public ConditionBuilder field(final String fieldName) {
        return new ConditionBuilder() {
            public JqlClauseBuilder like(String value) {
                parent.add(new TerminalClause(fieldName, "~", Collections.<Object>singletonList(value)));
                return DefaultJqlClauseBuilder.this;
            }
        };
    }

    /**
     * Only sets how the next clause joins; the last and() or or() before it wins, and one with no
     * clause after it is ignored, where Jira's builder rejects such calls with an
     * IllegalStateException.
     */
    public JqlClauseBuilder and() {
        parent.joinWithOr(false);
        return this;
    }

    public JqlClauseBuilder or() {
        parent.joinWithOr(true);
        return this;
    }

    /* the clauses up to endsub() join the clauses around them as one group, as in parentheses */
    public JqlClauseBuilder sub() {
        parent = parent.sub();
        return this;
    }

    public JqlClauseBuilder endsub() {
        parent = parent.endsub();
        return this;
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }
}
