// Stand-in for the host platform's database: one in-memory H2 database that DB, the ORM and the
// DataSet engine all use. Inside a transaction (TX) the thread keeps its connection; outside, each
// statement commits on its own.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Database {
    public static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final ThreadLocal<Deque<Transaction>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final Connection KEEPER = open();

    private static final java.util.concurrent.atomic.AtomicLong IDS = new java.util.concurrent.atomic.AtomicLong(1_000_000_000L);

    private Database() {
    }

    private static Connection open() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the embedded database", e);
        }
    }

    /** The next of the increasing ids that the database hands out. */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Keeps later ids above an id that was stored from outside (seed data). */
    public static void seenId(long id) {
        IDS.accumulateAndGet(id, Math::max);
    }

    /**
     * Joins the thread's transaction (a nested scope), or begins a new one with a connection of its own.
     * The returned scope ends with {@link Transaction#end()}.
     */
    public static Transaction begin(boolean requiresNew) {
        Deque<Transaction> stack = TRANSACTIONS.get();
        Transaction current = stack.peek();
        if (current != null && !requiresNew) {
            current.depth++;
            return current;
        }
        Connection connection = open();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Transaction tx = new Transaction(connection);
        stack.push(tx);
        return tx;
    }

    /** Runs work on the thread's transaction connection, or on a connection of its own. */
    public static <T> T withConnection(SqlWork<T> work) {
        Transaction tx = TRANSACTIONS.get().peek();
        try {
            if (tx != null) {
                return work.run(tx.connection);
            }
            try (Connection connection = open()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + e.getSQLState() + "]", e);
        }
    }

    public static int update(String sql, Object... params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static void execute(String sql) {
        withConnection(c -> {
            try (java.sql.Statement statement = c.createStatement()) {
                statement.execute(sql);
            }
            return null;
        });
    }

    /** Column labels (lower case), JDBC types and rows of a query. */
    public static Result query(String sql, Object... params) {
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return Result.read(rs);
                }
            }
        });
    }

    public static boolean tableExists(String table) {
        return !query("select table_name from information_schema.tables where lower(table_name) = ?",
                table.toLowerCase()).rows.isEmpty();
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) params[i]).getValue() : params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            } else if (value instanceof Character) {
                value = value.toString();
            }
            ps.setObject(i + 1, value);
        }
    }

    /** A transaction: its connection, its nesting depth and whether a scope marked it for rollback. */
    public static final class Transaction {
        private final Connection connection;
        private int depth = 1;
        private boolean rollback;

        Transaction(Connection connection) {
            this.connection = connection;
        }

        public void markRollback() {
            rollback = true;
        }

        /** Ends one scope; the outermost commits, or rolls back when marked. */
        public void end() {
            if (--depth > 0) {
                return;
            }
            TRANSACTIONS.get().remove(this);
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** Work done with a JDBC connection. */
    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    /** The rows of a query, with their column labels and JDBC types. */
    public static final class Result {
        public final List<String> columns = new ArrayList<>();
        public final List<Integer> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        static Result read(ResultSet rs) throws SQLException {
            Result result = new Result();
            ResultSetMetaData meta = rs.getMetaData();
            int n = meta.getColumnCount();
            for (int i = 1; i <= n; i++) {
                result.columns.add(meta.getColumnLabel(i).toLowerCase());
                result.types.add(meta.getColumnType(i));
            }
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                result.rows.add(row);
            }
            return result;
        }
    }
}
