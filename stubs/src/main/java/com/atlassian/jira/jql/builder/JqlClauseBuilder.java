package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

import java.util.Date;

/* Stand-in for Jira's JqlClauseBuilder (stubs/). */
public interface JqlClauseBuilder {
    JqlClauseBuilder project(String... projects);

    JqlClauseBuilder status(String... statuses);

    JqlClauseBuilder updatedAfter(Date date);

    ConditionBuilder field(String fieldName);

    JqlClauseBuilder and();

    JqlClauseBuilder or();

    JqlClauseBuilder sub();

    JqlClauseBuilder endsub();

    Query buildQuery();
}
