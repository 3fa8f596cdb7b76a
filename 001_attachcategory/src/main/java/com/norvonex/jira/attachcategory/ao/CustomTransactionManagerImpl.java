/*
 * Wraps a callback in a Jira transaction: it begins, runs the callback, commits, and hands back
 * the result.
 */
package com.norvonex.jira.attachcategory.ao;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.TransactionSupport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import org.springframework.stereotype.Component;

@Component
public class CustomTransactionManagerImpl implements CustomTransactionManager {

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> transactionCallback) {
        // TransactionSupport is fetched from ComponentAccessor on every call rather than injected.
        TransactionSupport txnSupport = ComponentAccessor.getComponent(TransactionSupport.class);
        Transaction tx = txnSupport.begin();
        try {
            T result = transactionCallback.doInTransaction();
            // Commit comes before the return, so a result is returned only for committed work.
            tx.commit();
            return result;
        } finally {
            // If the callback or the commit throws, the transaction is rolled back here and the
            // exception propagates.
            tx.finallyRollbackIfNotCommitted();
        }
    }
}
