/*
 * An AlgoX output that inserts each row written through an XSQLBuilder on the "fi" database: the
 * row's values fill the builder's row columns in order, its fixed values the others (an update
 * builder, or a statement given as text, takes the row's values as its parameters). The rows are
 * written in one batch when the output is closed.
 */
package kd.fi.psa.business.base.algox;

import kd.bos.algo.RowMeta;

public class XDbCustomizedOutput extends XDbOutput {
    private static final long serialVersionUID = 1L;

    private final XSQLBuilder builder;

    public XDbCustomizedOutput(XSQLBuilder builder) {
        super("fi", builder.toSQL(), builder.getRowMeta());
        this.builder = builder;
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
        super("fi", sql, rowMeta);
        this.builder = null;
    }

    @Override
    protected Object[] toParams(Object[] values) {
        return builder != null ? builder.getInsertParams(values) : super.toParams(values);
    }
}
