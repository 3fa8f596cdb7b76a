package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.SchemaGenerator;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.ddl.DDLAction;
import net.java.ao.schema.ddl.DDLActionType;
import net.java.ao.schema.ddl.DDLField;
import net.java.ao.schema.ddl.DDLTable;
import net.java.ao.schema.ddl.SchemaReader;
import net.java.ao.schema.UnderscoreTableNameConverter;

/* The host's Active Objects (stubs/): one HSQLDB database per plug-in, worked through activeobjects 0.8.2's EntityManager
   with upper-case underscore table and column names. */
public class HostActiveObjects implements ActiveObjects {
    private static final String MODEL_VERSION_TABLE = "PLUGIN_MODEL_VERSION";
    private static final int LONG_TEXT = 1 << 24;
    private final HostDatabaseProvider provider;
    private final EntityManager entityManager;

    public HostActiveObjects(String jdbcUrl) {
        provider = new HostDatabaseProvider(jdbcUrl);
        entityManager = new EntityManager(provider);
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
    }

    /* creates the entities' tables and adds their new columns; drops nothing */
    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        migrate(false, entities);
    }

    /* as migrate, and drops the tables and columns the entities do not declare */
    @Override
    @SafeVarargs
    public final void migrateDestructively(Class<? extends RawEntity<?>>... entities) {
        migrate(true, entities);
    }

    private void migrate(boolean destructive, Class<? extends RawEntity<?>>[] entities) {
        provider.quoteReservedNames(entityManager.getTableNameConverter(), entityManager.getFieldNameConverter(), entities);
        try {
            Method parseDDL = SchemaGenerator.class.getDeclaredMethod("parseDDL", DatabaseProvider.class, TableNameConverter.class,
                    FieldNameConverter.class, ClassLoader.class, Class[].class);
            parseDDL.setAccessible(true);
            DDLTable[] declared = (DDLTable[]) parseDDL.invoke(null, provider, entityManager.getTableNameConverter(),
                    entityManager.getFieldNameConverter(), entities[0].getClassLoader(), entities);
            DDLTable[] existing = SchemaReader.readSchema(provider);
            List<String> widenings = applyStringLengths(entities, declared, existing);
            DDLAction[] actions = SchemaReader.sortTopologically(SchemaReader.diffSchema(declared, existing));
            try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement()) {
                for (String sql : widenings) {
                    statement.executeUpdate(sql);
                }
                for (DDLAction action : actions) {
                    DDLActionType type = action.getActionType();
                    boolean drops = type == DDLActionType.DROP || type == DDLActionType.ALTER_DROP_COLUMN
                            || type == DDLActionType.ALTER_DROP_KEY || type == DDLActionType.DROP_INDEX;
                    if (drops && (!destructive || MODEL_VERSION_TABLE.equalsIgnoreCase(action.getTable().getName()))) {
                        continue;
                    }
                    for (String sql : provider.renderAction(action)) {
                        statement.executeUpdate(sql);
                    }
                }
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("activeobjects 0.8.2 has no SchemaGenerator.parseDDL", e);
        } finally {
            entityManager.flushAll();
        }
    }

    /* @StringLength sets a string column's length (activeobjects 0.8.2 knows only 255; UNLIMITED is a long text); the
       statements that widen existing shorter columns are returned */
    private List<String> applyStringLengths(Class<? extends RawEntity<?>>[] entities, DDLTable[] declared, DDLTable[] existing) {
        List<String> widenings = new ArrayList<>();
        for (Class<? extends RawEntity<?>> entity : entities) {
            String table = entityManager.getTableNameConverter().getName(entity);
            for (Method method : entity.getMethods()) {
                StringLength length = method.getAnnotation(StringLength.class);
                if (length == null) {
                    continue;
                }
                int precision = length.value() == StringLength.UNLIMITED ? LONG_TEXT : length.value();
                String column = entityManager.getFieldNameConverter().getName(method);
                DDLField declaredField = field(declared, table, column);
                if (declaredField != null) {
                    declaredField.setPrecision(precision);
                }
                DDLField existingField = field(existing, table, column);
                if (existingField != null && existingField.getPrecision() < precision) {
                    widenings.add("ALTER TABLE " + table + " ALTER COLUMN " + column + " SET DATA TYPE VARCHAR(" + precision + ")");
                }
            }
        }
        return widenings;
    }

    private static DDLField field(DDLTable[] tables, String table, String column) {
        for (DDLTable candidate : tables) {
            if (candidate.getName().equalsIgnoreCase(table)) {
                for (DDLField field : candidate.getFields()) {
                    if (field.getName().equalsIgnoreCase(column)) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            // a column left out is null; activeobjects 0.8.2 cannot hash a DBParam holding null
            return entityManager.create(type, Arrays.stream(params).filter(param -> param.getValue() != null).toArray(DBParam[]::new));
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        return create(type, params.entrySet().stream().map(param -> new DBParam(param.getKey(), param.getValue())).toArray(DBParam[]::new));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        // This stub always matches a column named ID. Active Objects' get looks the entity up by
        // its declared primary key.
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
        // This stub loads every matching entity with find before the first callback and hands over
        // full entities. Active Objects streams rows as it reads them.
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
            createModelVersionTable(statement);
            try (ResultSet version = statement.executeQuery("SELECT VERSION FROM " + MODEL_VERSION_TABLE)) {
                return ModelVersion.valueOf(version.next() ? version.getString(1) : "0");
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    public void setModelVersion(ModelVersion version) {
        try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement()) {
            createModelVersionTable(statement);
            statement.execute("DELETE FROM " + MODEL_VERSION_TABLE);
            statement.execute("INSERT INTO " + MODEL_VERSION_TABLE + " VALUES ('" + version + "')");
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    private static void createModelVersionTable(Statement statement) throws SQLException {
        statement.execute("CREATE TABLE IF NOT EXISTS " + MODEL_VERSION_TABLE + " (VERSION VARCHAR(32))");
    }

    public void dispose() {
        provider.dispose();
    }
}
