/*
 * An AlgoX output that runs a statement on a database route for each row written: the row's
 * values, laid out as the row meta, are the statement's parameters. The rows are written in one
 * batch when the output is closed.
 */
package kd.fi.psa.business.base.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class XDbOutput implements Output {
    private static final long serialVersionUID = 1L;

    private final String route;
    private final String sql;
    private final RowMeta rowMeta;
    private transient List<Object[]> rows;

    public XDbOutput(String route, String sql, RowMeta rowMeta) {
        this.route = route;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    @Override
    public void open() {
        rows = new ArrayList<>();
    }

    @Override
    public void write(Object[] values) {
        rows.add(toParams(values));
    }

    /** The statement's parameters for the row written. */
    protected Object[] toParams(Object[] values) {
        Object[] params = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < params.length; i++) {
            params[i] = rowMeta.getDataType(i).convertValue(values[i]);
        }
        return params;
    }

    @Override
    public void close() {
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.of(route), sql, rows);
        }
        rows = null;
    }
}
