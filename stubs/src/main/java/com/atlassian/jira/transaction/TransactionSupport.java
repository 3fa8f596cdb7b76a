package com.atlassian.jira.transaction;

/* Stand-in for Jira's TransactionSupport (stubs/). */
public interface TransactionSupport {
    Transaction begin();
}
