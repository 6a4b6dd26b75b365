/*
 * Wraps a platform OLAP reader and its connection as an iterator of row arrays. It closes both the
 * reader and the connection together. Each row is copied into a new array sized to the field
 * count. When excludeStr is true, a non-null, non-numeric value in column 0 is replaced with zero.
 * hasNext advances the underlying cursor and next only reads the current row, so hasNext must be
 * called exactly once before each next. Calling hasNext twice skips a row.
 */
package kd.fi.psa.business.base.datasync.olap.dao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.function.Consumer;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.psa.business.base.datasync.olap.util.ShrekOlapUtils;

public class OlapDataReader implements AutoCloseable, Iterator<Object[]>, Serializable {

    private static final long serialVersionUID = -5299158378349842133L;

    /**
     * Defaults to true through the two-argument constructor.
     */
    private boolean excludeStr = false;//true时会将第一列的非数值转换为ZERO

    private OlapConnection conn = null;

    protected kd.bos.olap.dataSources.OlapDataReader reader = null;

    public OlapDataReader(OlapConnection conn, kd.bos.olap.dataSources.OlapDataReader reader, boolean excludeStr) {
        super();
        this.conn = conn;
        this.excludeStr = excludeStr;
        this.reader = reader;

    }

    public OlapDataReader(OlapConnection conn, kd.bos.olap.dataSources.OlapDataReader reader) {
        this(conn, reader, true);
    }

    /**
     * Closes the reader before the connection that it reads from.
     */
    @Override
    public void close() {
        ShrekOlapUtils.close(reader);
        ShrekOlapUtils.close(conn);
    }

    @Override
    public boolean hasNext() {
        if (reader != null) {
            return reader.next();
        }
        return false;
    }

    @Override
    public Object[] next() {
        if (reader != null) {
            // A new array is allocated per row, so callers may keep returned rows.
            Object[] values = new Object[this.reader.getFieldCount()];
            this.reader.getValues(values);
            //当第一列不是数值时，将第一列置为0
            if (excludeStr && values[0] != null && !(values[0] instanceof Number)) {
                values[0] = BigDecimal.ZERO;
            }

            return values;
        }
        return null;
    }

    /**
     * Bulk iteration is rejected, so callers must loop with hasNext and next.
     */
    @Override
    public void forEachRemaining(Consumer action) {
        throw new UnsupportedOperationException("forEachRemaining");

    }

}
