/*
 * Map step that prepends a column holding the localized source-bill label. The column holds an
 * empty string instead when the row's source form is blank or listed in ignoreFormIds.
 * getResultRowMeta declares the column as field_review_source at position 0, ahead of the original
 * fields.
 */
package kd.fi.psa.business.base.dataquery.func;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 分析报表查询下钻明细项：源单
 */
public class FAFReportQuerySourceBillMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private final int offsetSourceFormId;
    //这些来源的明细数据不显示源单
    public static final String[] ignoreFormIds = {"gl_balance", "bcm", "epm"};

    public FAFReportQuerySourceBillMapFunction(RowMeta rowMeta) {
        this.setSourceRowMeta(rowMeta);
        // Resolved once against the input meta, so it indexes the incoming row, not the output row
        // that is one column wider.
        this.offsetSourceFormId = rowMeta.getFieldIndex("sourceformid");
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        Object[] newRowValues = new Object[rowValues.length + 1];
        String sourceFormId = row.getString(offsetSourceFormId);
        // A null or blank sourceformid is treated the same as an ignored form: both yield an empty
        // label.
        if (!StringUtils.isNotBlank(sourceFormId) || ArrayUtils.contains(ignoreFormIds, sourceFormId)) {
            newRowValues[0] = "";
        } else {
            newRowValues[0] = ResManager.loadKDString("源单", "FAFReportQuerySourceBillMapFunction_0",
                    "fi-psa-business", new Object[0]);
        }
        System.arraycopy(rowValues, 0, newRowValues, 1, rowValues.length);
        return newRowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = super.getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        Field[] newFields = new Field[fields.length + 1];
        newFields[0] = new Field("field_review_source", DataType.StringType, false);
        System.arraycopy(fields, 0, newFields, 1, fields.length);
        return new RowMeta(newFields);
    }
}
