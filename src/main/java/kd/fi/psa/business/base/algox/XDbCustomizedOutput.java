/*
 * An AlgoX output that inserts each row written through an XSQLBuilder on the "fi" database: the
 * row's values fill the builder's row columns in order, its fixed values the others (an update
 * builder, or a statement given as text, takes the row's values as its parameters). The rows are
 * written in one batch when the output is closed.
 */
package kd.fi.psa.business.base.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class XDbCustomizedOutput implements Output {
    private static final long serialVersionUID = 1L;

    protected final XSQLBuilder builder;
    private final String sql;
    private final RowMeta rowMeta;
    private transient List<Object[]> rows;

    public XDbCustomizedOutput(XSQLBuilder builder) {
        this.builder = builder;
        this.sql = null;
        this.rowMeta = null;
    }

    /**
     * The rows written are laid out as the row meta, which is the builder's row columns.
     */
    public XDbCustomizedOutput(XSQLBuilder builder, RowMeta rowMeta) {
        this(builder);
    }

    /**
     * A statement of its own whose parameters are each row's values, laid out as the row meta.
     */
    public XDbCustomizedOutput(String sql, RowMeta rowMeta) {
        this.builder = null;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    @Override
    public void open() {
        rows = new ArrayList<>();
    }

    @Override
    public void write(Object[] values) {
        if (builder != null) {
            rows.add(builder.getInsertParams(values));
            return;
        }
        Object[] params = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < params.length; i++) {
            params[i] = rowMeta.getDataType(i).convertValue(values[i]);
        }
        rows.add(params);
    }

    @Override
    public void close() {
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.of("fi"), builder != null ? builder.toSQL() : sql, rows);
        }
        rows = null;
    }
}
