/*
 * Maps each source row one-to-one onto a new row laid out by newRowMeta. The constructor sorts the
 * configured field mappings into direct copies and flex (auxiliary accounting) copies, builds a
 * typed template row and has the POJO build its transformers. map then fills a clone of the
 * template with a fresh global id and the source id. It adds the direct and flex fields, default
 * values and condition-computed measures, and finally runs the date transformer and then the
 * relationship transformer. The throwException flag is passed unchanged to every write.
 */
package kd.fi.psa.business.base.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.business.base.datasync.FAFDataSyncPOJO;
import kd.fi.psa.business.base.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.fi.psa.business.base.datasync.transformer.DateConversionTransFormer;
import kd.fi.psa.business.base.datasync.util.FAFDataSyncUtil;
import kd.fi.psa.common.base.helper.EntityMetaHelper;
import kd.fi.psa.common.base.util.CalculateCondition;
import kd.fi.psa.common.base.util.ConditionExecutor;

public class FAFSimpleDataSyncFunction extends MapFunction
{
    
    private static final long serialVersionUID = -4543539048464166208L;
    private RowMeta rowMeta;
    private RowMeta newRowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    private Object[] rowXValue;
    private Map<String, String> directInputMap;
    private List<String> assistList;
    /**
     * Defaults to false; only the five-argument constructor sets it, after delegating to the
     * four-argument one.
     */
    private boolean throwException = false;
    
    public FAFSimpleDataSyncFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
        Set<String> flexFields, boolean throwException)
    {
        this(rowMeta, newRowMeta, paDataSyncPOJO, flexFields);
        this.throwException = throwException;
    }
    
    public FAFSimpleDataSyncFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
        Set<String> flexFields)
    {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        
        // String fields start as a single space, Long fields as 0L and BigDecimal fields as zero;
        // all other types stay null.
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
            else if (DataType.BigDecimalType.equals(newRowMeta.getField(i).getDataType()))
            {
                rowXValue[i] = BigDecimal.ZERO;
            }
        }

        int size = paDataSyncPOJO.getFieldMappings().size();
        assistList = new ArrayList<>(10);
        directInputMap = new HashMap<>(size);

        for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet())
        {
            // In these mappings the key is the target field and the value is the source field name
            // looked up in rowMeta.
            String sourceField = entry.getValue();
            // 跳过未配置源字段的映射
            if (sourceField == null)
            {
                continue;
            }
            // 源字段在rowMeta中存在
            int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
            // 日期转换字段不走直接映射
            if (fieldIndex != -1 && !entry.getKey().equals(paDataSyncPOJO.getDateConversionFiled()))
            {
                // The date conversion target is left out of direct mapping even when its source
                // exists; the date transformer at the end of map writes it instead.
                directInputMap.put(entry.getKey(), entry.getValue());
            }
            // 未配置或者rowMeta中不存在该字段
            else
            {
                // 确认是否是辅助核算资料字段
                if (CollectionUtils.isNotEmpty(flexFields))
                {
                    // Looked up again for every mapping that falls into this branch; the prefixes
                    // depend only on the data source number.
                    List<String> assistPrefixs = EntityMetaHelper.matchFlexProperty(paDataSyncPOJO.getDataSourceNumber());
                    for (String assistPrefix : assistPrefixs)
                    {
                        // A flex field is copied under its target name, so that name must also
                        // exist in rowMeta. A key that matches several prefixes is added once per
                        // prefix and is then just rewritten with the same value.
                        if (sourceField.startsWith(assistPrefix) && rowMeta.getFieldIndex(entry.getKey(), false) != -1)
                        {
                            assistList.add(entry.getKey());
                        }
                    }
                }
            }
        }
        
        // 构建转置器
        paDataSyncPOJO.buildTransformer(newRowMeta);
    }
    
    @Override
    public RowX map(RowX rowX)
    {
        RowX result = new RowX(newRowMeta.getFieldCount());
        // Each output row starts from a fresh copy of the template, so no values carry over
        // between rows.
        result.setValues(rowXValue.clone());
        // 设置ID
        FAFDataSyncUtil.setRowXValue(result, "id", DB.genGlobalLongId(), newRowMeta, throwException);
        // 设置源单ID
        FAFDataSyncUtil.setRowXValue(result,
            "sourcebillid",
            rowX.get(rowMeta.getFieldIndex("id")),
            newRowMeta,
            throwException);
        // 基础字段映射
        for (Map.Entry<String, String> entry : directInputMap.entrySet())
        {
            // The source index is looked up by name on every row; the constructor already checked
            // that this column exists.
            FAFDataSyncUtil.setRowXValue(result,
                entry.getKey(),
                rowX.get(rowMeta.getFieldIndex(entry.getValue())),
                newRowMeta,
                throwException);
        }
        
        // 辅助资料字段
        for (String field : assistList)
        {
            FAFDataSyncUtil.setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)), newRowMeta,
                throwException);
        }
        
        // 默认值字段映射
        for (Map.Entry<String, Object> defaultEntry : paDataSyncPOJO.getDefaultValueMap().entrySet())
        {
            // Defaults are written after the direct and flex fields, so a default aimed at the
            // same target wins.
            FAFDataSyncUtil.setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue(), newRowMeta,
                throwException);
        }
        // 取指定条件下的值
        for (Map.Entry<String, String> conditionEntry : paDataSyncPOJO.getConditionMap().entrySet())
        {
            // A new condition is built for every row and entry from the data source number and the
            // configured expression; its measure result is written to the entry's key.
            CalculateCondition condition =
                new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(), conditionEntry.getValue());
            FAFDataSyncUtil.setRowXValue(result,
                conditionEntry.getKey(),
                ConditionExecutor.exeMeasureCondition(rowX, condition, rowMeta),
                newRowMeta,
                throwException);
        }
        
        AlgoXRelationShipWritePosTransformer transformer = paDataSyncPOJO.getTransformer();
        DateConversionTransFormer dateTransFormer = paDataSyncPOJO.getDateTransFormer();
        // Date conversion reads the original row and runs before the relationship transform, which
        // then reworks the finished result in place.
        if (dateTransFormer != null)
        {
            dateTransFormer.convert(result, newRowMeta, rowX, rowMeta);
        }
        if (transformer != null)
        {
            transformer.convert(result, newRowMeta);
        }
        
        return result;
    }
    
    @Override
    public RowMeta getResultRowMeta()
    {
        return newRowMeta;
    }
    
}
