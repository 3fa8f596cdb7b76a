package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.Connection;
import java.sql.SQLException;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

/* The host's Active Objects (stubs/): one HSQLDB database per plug-in, worked through activeobjects 0.8.2's EntityManager
   with upper-case underscore table and column names. */
public class HostActiveObjects implements ActiveObjects {
    private final HostDatabaseProvider provider;
    private final EntityManager entityManager;

    public HostActiveObjects(String jdbcUrl) {
        provider = new HostDatabaseProvider(jdbcUrl);
        entityManager = new EntityManager(provider);
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        provider.quoteReservedColumns(entityManager.getFieldNameConverter(), entities);
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (provider.inTransaction()) {
            return callback.doInTransaction();
        }
        Connection connection = provider.beginTransaction();
        try {
            T result = callback.doInTransaction();
            connection.commit();
            return result;
        } catch (SQLException e) {
            rollback(connection);
            throw new ActiveObjectsException(e);
        } catch (RuntimeException | Error e) {
            rollback(connection);
            throw e;
        } finally {
            provider.endTransaction();
        }
    }

    private void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        } finally {
            entityManager.flushAll();
        }
    }

    public void dispose() {
        provider.dispose();
    }
}
