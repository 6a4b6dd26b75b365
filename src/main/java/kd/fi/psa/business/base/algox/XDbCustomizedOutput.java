/*
 * An AlgoX output that inserts each row written through an XSQLBuilder on the "fi" database: the
 * row's values fill the builder's row columns in order, its fixed values the others. The rows are
 * inserted in one batch when the output is closed.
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
    private transient List<Object[]> rows;

    public XDbCustomizedOutput(XSQLBuilder builder) {
        this.builder = builder;
    }

    /**
     * The rows written are laid out as the row meta, which is the builder's row columns.
     */
    public XDbCustomizedOutput(XSQLBuilder builder, RowMeta rowMeta) {
        this(builder);
    }

    @Override
    public void open() {
        rows = new ArrayList<>();
    }

    @Override
    public void write(Object[] values) {
        rows.add(builder.getInsertParams(values));
    }

    @Override
    public void close() {
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.of("fi"), builder.toSQL(), rows);
        }
        rows = null;
    }
}
