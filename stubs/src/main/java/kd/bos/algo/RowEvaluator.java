// Stand-in for the host platform (internal): evaluates one expression of the DataSet engine over
// one row of values, as a single query of the embedded database on a connection kept per thread
// (no table is made for the row).
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.Database;

public final class RowEvaluator {
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();

    private RowEvaluator() {
    }

    /** The expression's value on the row laid out as the meta. */
    public static Object evaluate(RowMeta meta, Object[] row, String expr) {
        List<Object> binds = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select (").append(Expressions.toSql(expr, meta, Collections.emptyMap(), binds)).append(')');
        int n = meta.getFieldCount();
        if (n > 0) {
            StringBuilder columns = new StringBuilder();
            sql.append(" from (values (");
            for (int i = 0; i < n; i++) {
                sql.append(i > 0 ? ", " : "").append("cast(? as ").append(meta.getDataType(i).getColumnType()).append(')');
                columns.append(i > 0 ? ", " : "").append("\"c").append(i).append('"');
                binds.add(DataType.convertValue(meta.getDataType(i), row[i]));
            }
            sql.append(")) as algo_rows(").append(columns).append(')');
        }
        try {
            try (PreparedStatement ps = connection().prepareStatement(sql.toString())) {
                Database.bind(ps, binds.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return DataType.convertValue(DataType.fromSqlType(rs.getMetaData().getColumnType(1)), rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            throw new AlgoException(e.getMessage(), e);
        }
    }

    private static Connection connection() throws SQLException {
        Connection connection = CONNECTION.get();
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(Database.URL, "sa", "");
            CONNECTION.set(connection);
        }
        return connection;
    }
}
