package standin.ao;

import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.TransactionSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/* Jira's TransactionSupport: a transaction of Jira's database, which here is the plug-ins' Active Objects databases
   together. Begun inside another, it takes part in the outer one, which alone commits or rolls back. */
public class HostTransactionSupport implements TransactionSupport {
    private final Supplier<List<HostActiveObjects>> databases;

    public HostTransactionSupport(Supplier<List<HostActiveObjects>> databases) {
        this.databases = databases;
    }

    @Override
    public Transaction begin() {
        final List<HostActiveObjects> begun = new ArrayList<>();
        for (HostActiveObjects database : databases.get()) {
            if (!database.inTransaction()) {
                database.beginTransaction();
                begun.add(database);
            }
        }
        return new Transaction() {
            private boolean ended;

            public void commit() {
                end(true);
            }

            public void finallyRollbackIfNotCommitted() {
                end(false);
            }

            private void end(boolean commit) {
                if (!ended) {
                    ended = true;
                    for (HostActiveObjects database : begun) {
                        database.endTransaction(commit);
                    }
                }
            }
        };
    }
}
