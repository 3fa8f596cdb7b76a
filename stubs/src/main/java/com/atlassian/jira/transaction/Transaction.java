package com.atlassian.jira.transaction;

/* Stand-in for Jira's Transaction (stubs/): a database transaction begun by TransactionSupport. */
public interface Transaction {
    void commit();

    void finallyRollbackIfNotCommitted();
}
