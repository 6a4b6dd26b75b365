/*
 * Base of the sync's group functions that build new rows laid out by newRowMeta: a new global id
 * for each row, and a value written to a field of the new row by name.
 */
package kd.fi.psa.business.base.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.fi.psa.business.base.datasync.util.FAFDataSyncUtil;

public abstract class FAFAbstractReduceFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    protected RowMeta newRowMeta;

    protected long getId() {
        return DB.genGlobalLongId();
    }

    protected void setRowXValue(RowX rowX, String field, Object value) {
        FAFDataSyncUtil.setRowXValue(rowX, field, value, newRowMeta);
    }
}
