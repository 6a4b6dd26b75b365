/*
 * Map step that prepends a fixed, localized detail label column to every row, so each row of a
 * drill-down result carries that label as its first value.
 */
package kd.fi.psa.business.base.dataquery.func;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;

/**
 * 分析报表查询下钻明细项：明细
 */
public class FAFReportQueryReviewDetailMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    public FAFReportQueryReviewDetailMapFunction(RowMeta rowMeta) {
        this.setSourceRowMeta(rowMeta);
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        // All original values shift right by one to match the field_review_detail field that
        // getResultRowMeta puts at position 0. The two methods must keep the same order.
        Object[] newRowValues = new Object[rowValues.length + 1];
        newRowValues[0] = ResManager.loadKDString("明细", "FAFReportQueryReviewDetailMapFunction_0",
                "fi-psa-business", new Object[0]);
        System.arraycopy(rowValues, 0, newRowValues, 1, rowValues.length);
        return newRowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = super.getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        Field[] newFields = new Field[fields.length + 1];
        newFields[0] = new Field("field_review_detail", DataType.StringType, false);
        System.arraycopy(fields, 0, newFields, 1, fields.length);
        return new RowMeta(newFields);
    }
}
