package com.atlassian.jira.jql.builder;

/* Stand-in for Jira's ConditionBuilder (stubs/): the operator of a field clause. */
public interface ConditionBuilder {
    JqlClauseBuilder like(String value);
}
