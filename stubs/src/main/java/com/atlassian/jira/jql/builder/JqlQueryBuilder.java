package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.order.OrderBy;

import java.util.ArrayList;
import java.util.List;

/* Stand-in for Jira's JqlQueryBuilder (stubs/): builds a Query from clauses joined by and/or (AND binds first, as in JQL) and groups (sub/endsub). */
public class JqlQueryBuilder {
    private final List<Clause> terms = new ArrayList<>();
    private final List<Boolean> orBefore = new ArrayList<>();
    private OrderBy orderBy = new OrderBy(null, null);
    private final JqlClauseBuilder clauseBuilder = new DefaultJqlClauseBuilder(this);
    private final JqlQueryBuilder outer;
    private boolean nextIsOr;

    private JqlQueryBuilder(JqlQueryBuilder outer) {
        this.outer = outer;
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder(null);
    }

    public JqlClauseBuilder where() {
        return clauseBuilder;
    }

    public JqlOrderByBuilder orderBy() {
        return new JqlOrderByBuilder(this);
    }

    public Query buildQuery() {
        final Clause where = buildWhere();
        final OrderBy order = orderBy;
        return new Query() {
            public Clause getWhereClause() {
                return where;
            }

            public OrderBy getOrderByClause() {
                return order;
            }
        };
    }

    void add(Clause clause) {
        terms.add(clause);
        orBefore.add(nextIsOr);
        nextIsOr = false;
    }

    void joinWithOr(boolean or) {
        nextIsOr = or;
    }

    /* a group's clauses are built apart, then added to the outer clauses as one clause */
    JqlQueryBuilder sub() {
        return new JqlQueryBuilder(this);
    }

    /**
     * With no open group, outer is null and this throws NullPointerException, where Jira's builder
     * throws IllegalStateException; an empty group adds a null clause.
     */
    JqlQueryBuilder endsub() {
        outer.add(buildWhere());
        return outer;
    }

    void setOrderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
    }

    private Clause buildWhere() {
        if (terms.isEmpty()) {
            return null;
        }
        List<Clause> disjuncts = new ArrayList<>();
        List<Clause> conjuncts = new ArrayList<>();
        for (int i = 0; i < terms.size(); i++) {
            if (orBefore.get(i) && !conjuncts.isEmpty()) {
                disjuncts.add(conjuncts.size() == 1 ? conjuncts.get(0) : new AndClause(conjuncts));
                conjuncts = new ArrayList<>();
            }
            conjuncts.add(terms.get(i));
        }
        disjuncts.add(conjuncts.size() == 1 ? conjuncts.get(0) : new AndClause(conjuncts));
        return disjuncts.size() == 1 ? disjuncts.get(0) : new OrClause(disjuncts);
    }
}
