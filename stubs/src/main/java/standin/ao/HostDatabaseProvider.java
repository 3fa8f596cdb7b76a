package standin.ao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.java.ao.ActiveObjectsException;
import net.java.ao.RawEntity;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.TableNameConverter;

import org.hsqldb.Tokens;

/* HSQLDB for activeobjects 0.8.2 (stubs/): quotes the table and column names HSQLDB reserves (e.g. LOCK, CALL) in every statement,
   and keeps one connection per thread while a transaction is open. */
class HostDatabaseProvider extends HSQLDatabaseProvider {
    private final Set<String> reservedNames = ConcurrentHashMap.newKeySet();
    private volatile Pattern reservedPattern;
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    HostDatabaseProvider(String uri) {
        super(uri, "SA", "");
    }

    /* the table and column names of the entities that HSQLDB reserves (e.g. LOCK, CALL) are quoted from now on */
    void quoteReservedNames(TableNameConverter tables, FieldNameConverter columns, Class<? extends RawEntity<?>>[] entities) {
        for (Class<? extends RawEntity<?>> entity : entities) {
            reserve(tables.getName(entity));
            for (Method method : entity.getMethods()) {
                if (!method.getDeclaringClass().getName().startsWith("net.java.ao.")) {
                    reserve(columns.getName(method));
                }
            }
        }
        reservedPattern = reservedNames.isEmpty() ? null
                : Pattern.compile("(?<=[\\s,(.])(" + String.join("|", reservedNames) + ")(?![\\w\"])");
    }

    private void reserve(String name) {
        if (name != null && Tokens.isCoreKeyword(Tokens.getKeywordID(name, -1))) {
            reservedNames.add(name);
        }
    }

    /* ids start at 1, as Active Objects' do */
    @Override
    protected String renderAutoIncrement() {
        return super.renderAutoIncrement() + " (START WITH 1)";
    }

    boolean inTransaction() {
        return transaction.get() != null;
    }

    void beginTransaction() {
        try {
            Connection connection = open();
            connection.setAutoCommit(false);
            transaction.set(connection);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    Connection transactionConnection() {
        return transaction.get();
    }

    void endTransaction() {
        Connection connection = transaction.get();
        transaction.remove();
        try {
            connection.setAutoCommit(true);
            connection.close();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    /**
     * Unlike the library's HSQLDB provider, which opens a new connection on each call, a thread
     * inside a transaction gets its one connection back every time, and close on it does nothing
     * until endTransaction closes it.
     */
    @Override
    protected Connection getConnectionImpl() throws SQLException {
        final Connection inTransaction = transaction.get();
        final Connection connection = inTransaction != null ? inTransaction : open();
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            if (inTransaction != null && method.getName().equals("close")) {
                return null;
            }
            Object result = call(connection, method, rewrite(method, args));
            if (result instanceof Statement && method.getName().equals("createStatement")) {
                final Statement statement = (Statement) result;
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Statement.class},
                        (p, m, a) -> call(statement, m, rewrite(m, a)));
            }
            return result;
        });
    }

    private Connection open() throws SQLException {
        return DriverManager.getConnection(getURI(), getUsername(), getPassword());
    }

    /**
     * The library's provider sends SQL as given; here the first string argument of any call other
     * than a set or get has each reserved name wrapped in double quotes.
     */
    private Object[] rewrite(Method method, Object[] args) {
        Pattern pattern = reservedPattern;
        if (pattern != null && args != null && args.length > 0 && args[0] instanceof String
                && !method.getName().startsWith("set") && !method.getName().startsWith("get")) {
            args[0] = pattern.matcher((String) args[0]).replaceAll("\"$1\"");
        }
        return args;
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
