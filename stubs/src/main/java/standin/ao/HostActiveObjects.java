package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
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

    @Override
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
    @SafeVarargs
    public final void migrateDestructively(Class<? extends RawEntity<?>>... entities) {
        migrate(entities);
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
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        T[] found = find(type, Query.select().where("ID = ?", key));
        return found.length == 0 ? null : found[0];
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return find(type, Query.select().where(criteria, parameters));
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
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback) {
        for (T entity : find(type, query)) {
            streamCallback.onRowRead(entity);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        try {
            return entityManager.count(type);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        String sql = "DELETE FROM " + entityManager.getTableNameConverter().getName(type) + " WHERE " + criteria;
        try (Connection connection = provider.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        } finally {
            entityManager.flushAll();
        }
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction()) {
            return callback.doInTransaction();
        }
        beginTransaction();
        boolean committed = false;
        try {
            T result = callback.doInTransaction();
            endTransaction(true);
            committed = true;
            return result;
        } finally {
            if (!committed) {
                endTransaction(false);
            }
        }
    }

    /* a transaction of the current thread: every Active Objects call of the thread takes part until it ends */
    public boolean inTransaction() {
        return provider.inTransaction();
    }

    public void beginTransaction() {
        provider.beginTransaction();
    }

    /* commits, or rolls back (and forgets cached entity values), then ends the thread's transaction */
    public void endTransaction(boolean commit) {
        try {
            if (commit) {
                provider.transactionConnection().commit();
            } else {
                provider.transactionConnection().rollback();
                entityManager.flushAll();
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        } finally {
            provider.endTransaction();
        }
    }

    /* the data model version the plug-in's upgrade tasks have brought the database to (0 when none ran) */
    public ModelVersion getModelVersion() {
        try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS PLUGIN_MODEL_VERSION (VERSION VARCHAR(32))");
            try (ResultSet version = statement.executeQuery("SELECT VERSION FROM PLUGIN_MODEL_VERSION")) {
                return ModelVersion.valueOf(version.next() ? version.getString(1) : "0");
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public void setModelVersion(ModelVersion version) {
        try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM PLUGIN_MODEL_VERSION");
            statement.execute("INSERT INTO PLUGIN_MODEL_VERSION VALUES ('" + version + "')");
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public void dispose() {
        provider.dispose();
    }
}
