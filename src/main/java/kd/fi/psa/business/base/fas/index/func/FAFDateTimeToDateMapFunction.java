/*
 * Cuts the date and time values of a result row to their day, so that rows of one day group
 * together: each date or timestamp column becomes a date column.
 */
package kd.fi.psa.business.base.fas.index.func;

import java.util.Date;
import java.time.ZoneId;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.fas.index.model.FAFDateProcess;

public class FAFDateTimeToDateMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final boolean[] dates;

    /**
     * Copies the source meta and marks the columns to cut; when needProcess is false nothing is
     * marked and rows pass through unchanged.
     */
    public FAFDateTimeToDateMapFunction(RowMeta rowMeta, FAFDateProcess dateProcess) {
        setSourceRowMeta(rowMeta);
        Field[] fields = new Field[rowMeta.getFieldCount()];
        this.dates = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = rowMeta.getField(i).copy();
            DataType type = fields[i].getDataType();
            // Date columns are marked as well as timestamps, since a date value may still carry a
            // time of day.
            if (dateProcess.needProcess() && (DataType.TimestampType.equals(type) || DataType.DateType.equals(type))) {
                dates[i] = true;
                fields[i].setDataType(DataType.DateType);
            }
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        for (int i = 0; i < dates.length; i++) {
            // The instanceof check skips nulls and any value that is not a Date.
            if (dates[i] && row.get(i) instanceof Date) {
                Date value = (Date) row.get(i);
                // Cuts to midnight in the JVM's default zone, so 2.30 pm and 11.00 pm of the same
                // local day group together. The row is changed in place and returned.
                row.set(i, Date.from(value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                        .atStartOfDay(ZoneId.systemDefault()).toInstant()));
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
