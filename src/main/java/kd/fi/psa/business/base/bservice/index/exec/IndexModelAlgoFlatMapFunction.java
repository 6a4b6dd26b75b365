/*
 * Reduce-group function for the kd.bos.algo pipeline that unpivots every source row into one
 * output row per value link. The constructor resolves each link's source column index and each
 * dimension's index against the source row meta. It also builds the output layout: id, the
 * dimensions in the given order, then index pk, value type and value. reduce fills that layout for
 * every row and link pair and emits it through the collector. Date-declared dimensions are
 * converted along the way.
 */
package kd.fi.psa.business.base.bservice.index.exec;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.psa.business.base.bservice.index.IndexValueLink;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.designer.enums.FieldLang;

public class IndexModelAlgoFlatMapFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 6182523653842900037L;
    private final RowMeta resultRowMeta;
    /**
     *  维度字段索引
     */
    private final List<Integer> dimensionIndexs;
    /**
     * 取值指标列表
     */
    private final List<IndexValueLink> valueLinks;

    public IndexModelAlgoFlatMapFunction(RowMeta sourceRowMeta, List<Dimension> dimensions, List<IndexValueLink> valueLinks) {

        this.valueLinks = valueLinks;
        // 修复链接字段索引
        for (IndexValueLink valueLink : valueLinks) {
            // The index is written into the link objects themselves, so links shared with another
            // function built on a different source meta end up carrying whichever meta was
            // resolved last.
            valueLink.setColumnIndex(sourceRowMeta.getFieldIndex(valueLink.getColumnKey(), true));
        }

        List<Field> fields = new ArrayList<>(dimensions.size() + 3);
        fields.add(new Field("id", DataType.LongType));
        dimensionIndexs = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            DataType dataType = dimension.getDataType();
            // The output type comes from the dimension definition rather than the source column,
            // so a source value may not match it; reduce converts only the date case.
            fields.add(new Field(dimension.getNumber(), dataType));
            dimensionIndexs.add(sourceRowMeta.getFieldIndex(dimension.getNumber(), true));
        }
        fields.add(new Field(FieldLang.index_pk.name(), DataType.LongType));
        fields.add(new Field(FieldLang.index_valuetype.name(), DataType.StringType));
        fields.add(new Field(FieldLang.index_value.name(), DataType.BigDecimalType));

        resultRowMeta = new RowMeta(fields.toArray(new Field[0]));

    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        // With n rows in the group and k links, n times k rows are emitted; with no links nothing
        // is emitted.
        while (iter.hasNext()) {
            Row row = iter.next();
            for (IndexValueLink valueLink : valueLinks) {
                Object[] objs = new Object[getResultRowMeta().getFieldCount()];

                int pos = 0;
                // The id column is always 0 in the emitted rows.
                objs[pos++] = 0L;
                for (Integer dimensionIndex : dimensionIndexs) {
                    int index = pos++;
                    Object val = row.get(dimensionIndex);
                    // A date dimension holding a Long such as 1000 becomes a Date for epoch
                    // millisecond 1000; any other non-Date value, a String for example, becomes
                    // null, while non-date dimensions pass through unchanged.
                    if (DataType.DateType.equals(getResultRowMeta().getDataType(index)) && !(val instanceof Date)) {
                        objs[index] = toDate(val);
                    } else {
                        objs[index] = val;
                    }
                }

                objs[pos++] = valueLink.getIndexPk();
                objs[pos++] = valueLink.getValueType();
                // The value is copied unconverted from the resolved source column into the
                // BigDecimal-declared value column.
                objs[pos++] = row.get(valueLink.getColumnIndex());

                collector.collect(objs);
            }
        }
    }

   /**
    * Only Long values, read as epoch milliseconds, convert; every other input, null included,
    * yields null.
    */
   private Object toDate(Object val) {
        if (val instanceof Long) {
            return new Date((Long) val);
        }
        return null;
   }

    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

}
