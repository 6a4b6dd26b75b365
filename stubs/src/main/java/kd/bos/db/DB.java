// Stand-in for the host platform: runs the SQL it is given on the embedded database, values as
// parameters, and hands out increasing ids.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        Database.execute(sql);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.update(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.update(sql, params);
    }

    public static int update(DBRoute route, String sql) {
        return Database.update(sql);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Database.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    Database.bind(ps, params);
                    ps.addBatch();
                }
                return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
            }
        });
    }

    public static long genLongId(String tableOrEntity) {
        return Database.nextId();
    }

    public static long genGlobalLongId() {
        return Database.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.nextId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The rows of the query as a DataSet; fields named by the column labels, typed by the column types. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Database.Result result = Database.query(sql, params);
        Field[] fields = new Field[result.columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(result.columns.get(i), DataType.fromSqlType(result.types.get(i)));
        }
        for (Object[] row : result.rows) {
            for (int i = 0; i < fields.length; i++) {
                row[i] = DataType.convertValue(fields[i].getDataType(), row[i]);
            }
        }
        return Algo.create(algoKey).createDataSet(new CollectionInput(new RowMeta(fields), result.rows));
    }
}
