/*
 * Runs a callback inside a single Jira database transaction.
 */
package com.norvonex.jira.attachcategory.ao;

import com.atlassian.sal.api.transaction.TransactionCallback;

public interface CustomTransactionManager {
    <T> T executeInTransaction(TransactionCallback<T> transactionCallback);
}
