/*
 * Adds a string column at the front of every row of a dataset. map shifts each source row's values
 * one slot to the right and puts a localized label in slot 0. getResultRowMeta builds the matching
 * schema, with a non-null string field "field_trace" at index 0 followed by the source fields.
 * Both methods must keep the same layout, because values are read by position against the result
 * meta.
 */
package kd.fi.psa.business.helper.dataservice;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;

public class DataServiceTraceMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    public DataServiceTraceMapFunction(RowMeta rowMeta) {
        super.setSourceRowMeta(rowMeta);
    }

    @Override
    public Object[] map(Row row) {

        AbstractRow r = (AbstractRow) row;
        Object[] rowValues = r.values();

        Object[] newRowValues = new Object[rowValues.length + 1];
        // Every row gets the same label, so for a source row of n values the result has n+1, with
        // the label first.
        newRowValues[0] = ResManager.loadKDString("追溯", "FAFDataServiceTraceMapFunction_0", "fi-psa-business",
                new Object[0]);

        System.arraycopy(rowValues, 0, newRowValues, 1, rowValues.length);
        return newRowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {

        RowMeta sourceRowMeta = super.getSourceRowMeta();

        Field[] fields = sourceRowMeta.getFields();
        Field[] newFields = new Field[fields.length + 1];
        newFields[0] = new Field("field_trace", DataType.StringType, false);

        System.arraycopy(fields, 0, newFields, 1, fields.length);
        RowMeta newSourceRowMeta = new RowMeta(newFields);
        return newSourceRowMeta;
    }

}
