/*
 * Row-at-a-time flat-map function for the kd.bos.algox pipeline that turns each source row into
 * one output row per value link. The constructor resolves the link and dimension column indexes
 * against the source meta and builds the output meta. That layout is id, the dimension fields,
 * then index pk, value type and value. flatMap copies the dimension values and the link's value
 * column straight across, with no type conversion.
 */
package kd.fi.psa.business.base.bservice.index.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.bservice.index.IndexValueLink;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.designer.enums.FieldLang;

public class IndexModelFlatMapFunction extends FlatMapFunction {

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

    public IndexModelFlatMapFunction(RowMeta sourceRowMeta, List<Dimension> dimensions, List<IndexValueLink> valueLinks) {

        this.valueLinks = valueLinks;
        // 修复链接字段索引
        for (IndexValueLink valueLink : valueLinks) {
            // This mutates the shared link objects, so every user of the same links sees the
            // column index of this source meta.
            valueLink.setColumnIndex(sourceRowMeta.getFieldIndex(valueLink.getColumnKey(), true));
        }

        List<Field> fields = new ArrayList<>(dimensions.size() + 3);
        fields.add(new Field("id", DataType.LongType));
        dimensionIndexs = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            // The field is copied from the source meta, so each output dimension keeps its source
            // type; this is why flatMap can copy values without the date conversion the reduce
            // variant needs.
            fields.add(sourceRowMeta.getField(dimension.getNumber(), true).copy());
            dimensionIndexs.add(sourceRowMeta.getFieldIndex(dimension.getNumber(), true));
        }
        fields.add(new Field(FieldLang.index_pk.name(), DataType.LongType));
        fields.add(new Field(FieldLang.index_valuetype.name(), DataType.StringType));
        fields.add(new Field(FieldLang.index_value.name(), DataType.BigDecimalType));

        resultRowMeta = new RowMeta(fields.toArray(new Field[0]));

    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
            // Each link yields one output row for this input row; an empty link list drops the row
            // entirely.
            for (IndexValueLink valueLink : valueLinks) {
                Object[] objs = new Object[getResultRowMeta().getFieldCount()];

                int pos = 0;
                // The id column is always 0 here.
                objs[pos++] = 0L;
                for (Integer dimensionIndex : dimensionIndexs) {
                    objs[pos++] = rowX.get(dimensionIndex);
                }

                objs[pos++] = valueLink.getIndexPk();
                objs[pos++] = valueLink.getValueType();
                // The value is taken as-is from the link's resolved column, though the output
                // declares it BigDecimal.
                objs[pos++] = rowX.get(valueLink.getColumnIndex());

                collector.collect(new RowX(objs));
            }

    }

    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

}
