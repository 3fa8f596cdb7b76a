package com.atlassian.sal.api.transaction;

/* Stand-in for SAL's TransactionCallback (stubs/). */
public interface TransactionCallback<T> {
    T doInTransaction();
}
