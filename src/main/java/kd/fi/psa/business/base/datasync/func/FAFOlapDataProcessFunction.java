/*
 * Turns each row of a group of extracted OLAP data into one row laid out by newRowMeta, without
 * merging the rows of a group. The constructor builds a typed template row and two transformers
 * from the extracting DTO. For each input row, reduce clones the template and fills it with a new
 * id, code-to-id conversions of the mapped fields, the many-to-one column conversion and the
 * configured default values. It then applies the relationship transform and collects the row. The
 * DTO, the code-to-id map and both transformers are shared by every reduce call and are only read
 * per row.
 */
package kd.fi.psa.business.base.datasync.func;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.transformer.AlgoXColumnValueWritePosTransformer;
import kd.fi.psa.business.base.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.fi.psa.common.base.dto.OlapDataExtractingDTO;
import kd.fi.psa.common.base.enums.FAFOlapSelectTypeEnum;

public class FAFOlapDataProcessFunction extends FAFAbstractReduceFunction
{
    private static final long serialVersionUID = -39705236138849650L;
    
    /**
     * 输出Algo值
     */
    private final Object[] rowXValue;
    /**
     * Supplies field mappings, default values, transform field indexes, selected dimensions and
     * relationship mappings; reduce reads its maps again for every row.
     */
    private final OlapDataExtractingDTO extractingDto;
    protected RowMeta rowMeta;
    /**
     * Keyed first by source field name, then by the code found in that field, giving the id that
     * is written to the target; a source field with no inner map is skipped.
     */
    protected Map<String, Map<String, Long>> entityNumberTransIdMap;
    private final AlgoXRelationShipWritePosTransformer relationShipTransformer;
    private final AlgoXColumnValueWritePosTransformer columnValueTransformer;
    
    public FAFOlapDataProcessFunction(RowMeta newRowMeta, RowMeta rowMeta, OlapDataExtractingDTO extractingDto,
        Map<String, Map<String, Long>> entityNumberTransIdMap)
    {
        this.newRowMeta = newRowMeta;
        this.rowMeta = rowMeta;
        this.extractingDto = extractingDto;
        this.entityNumberTransIdMap = entityNumberTransIdMap;
        
        // Template row: String fields start as a single space and Long fields as 0L, and every
        // other type stays null.
        rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0; i < newRowMeta.getFields().length; i++)
        {
            if (DataType.StringType.equals(newRowMeta.getField(i).getDataType()))
            {
                rowXValue[i] = " ";
            }
            else if (DataType.LongType.equals(newRowMeta.getField(i).getDataType()))
            {
                rowXValue[i] = 0L;
            }
        }
        
        // 构建转置器
        this.relationShipTransformer =
            AlgoXRelationShipWritePosTransformer.buildTransformer(extractingDto.getMappingRelationShipDTOs(),
                newRowMeta);
        // The dimensions selected under the TRANS_TYPE code are the ones folded into a single
        // value column.
        this.columnValueTransformer = AlgoXColumnValueWritePosTransformer.buildMulToSingleFieldTransformer(newRowMeta,
            rowMeta,
            extractingDto.getTransformFieldIndexMap(),
            extractingDto.getSelectDimensionMap().get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode()));
    }
    
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector)
    {
        for (RowX rowX : iterable)
        {
            RowX result = new RowX(newRowMeta.getFieldCount());
            // Cloning leaves the template untouched, so values written for one row never leak into
            // the next.
            result.setValues(rowXValue.clone());
            
            // 设置ID
            setRowXValue(result, "id", getId());
            
            // 基础字段映射
            for (Map.Entry<String, String> entry : extractingDto.getFieldMappings().entrySet())
            {
                String sourceField = entry.getKey();
                if (sourceField == null)
                {
                    continue;
                }
                
                // 源字段在rowMeta中存在
                int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
                // Here the mapping key is the source field and the value is the target. If the
                // code has no entry in the inner map, get returns null and null is written to the
                // target.
                if (fieldIndex != -1 && entityNumberTransIdMap.get(sourceField) != null)
                {
                    // 将编码转换为id
                    setRowXValue(result, entry.getValue(),
                        entityNumberTransIdMap.get(sourceField).get(rowX.getString(fieldIndex)));
                }
            }
            
            // 将多维度的值转成一个维度的值 如指标转成一列
            columnValueTransformer.convert(rowX, result);
            
            // 默认值字段映射
            for (Map.Entry<String, Object> defaultEntry : extractingDto.getDefaultValueMap().entrySet())
            {
                // Defaults are written after the mapped and converted fields, so a default aimed
                // at the same target overwrites them.
                setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue());
            }
            // 对结果进行行列交换
            relationShipTransformer.convert(result, newRowMeta);
            // Collected only after the relationship transform has rewritten the row in place,
            // giving exactly one output per input row.
            collector.collect(result);
        }
    }
    
    @Override
    public RowMeta getResultRowMeta()
    {
        return newRowMeta;
    }
}
