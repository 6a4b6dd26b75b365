/*
 * Does the same field mapping as the one-to-one sync function, but per group, so that some fields
 * are written only once. Each row of a group becomes a new row laid out by newRowMeta. Fields
 * listed under level 1 in the POJO's level map are filled only on the first row of the group.
 * Level 2 fields are filled only on the first row of each entry id. Ids come from getId. The row
 * counter and the set of seen entry ids live inside reduce, so one group never affects another.
 */
package kd.fi.psa.business.base.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.base.datasync.FAFDataSyncPOJO;
import kd.fi.psa.business.base.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.fi.psa.business.base.datasync.transformer.DateConversionTransFormer;
import kd.fi.psa.business.base.datasync.util.FAFDataSyncUtil;
import kd.fi.psa.common.base.helper.EntityMetaHelper;
import kd.fi.psa.common.base.util.CalculateCondition;
import kd.fi.psa.common.base.util.ConditionExecutor;

/**
 * 分组同步数据，按分录级别控制字段只在首行赋值
 **/
public class FAFSimpleReduceGroupFunction extends FAFAbstractReduceFunction
{
    
    private static final long serialVersionUID = -4543539048464166208L;
    private RowMeta rowMeta;
    private RowMeta newRowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    private Object[] rowXValue;
    private Map<String, String> directInputMap;
    private List<String> assistList;
    /**
     * Maps a level number to source field names. It must be non-null, because reduce calls get on
     * it without a check; levels other than 1 and 2 have no effect.
     */
    private Map<Integer, Set<String>> levelMeasureMap;
    /**
     * Name of the rowMeta column that holds the entry id; when it is empty or missing, every row
     * uses entry id 0.
     */
    private String entryEntityNumber;
    private boolean throwException = false;
    
    public FAFSimpleReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
        Set<String> flexFields)
    {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        
        // Same typed template as the one-to-one function: a space for String, 0L for Long, zero
        // for BigDecimal, and null for everything else.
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
                directInputMap.put(entry.getKey(), entry.getValue());
            }
            // 未配置或者rowMeta中不存在该字段
            else
            {
                // 确认是否是辅助核算资料字段
                if (CollectionUtils.isNotEmpty(flexFields))
                {
                    List<String> assistPrefixs = EntityMetaHelper.matchFlexProperty(paDataSyncPOJO.getDataSourceNumber());
                    for (String assistPrefix : assistPrefixs)
                    {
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
        this.levelMeasureMap = paDataSyncPOJO.getLevelMeasureMap();
        this.entryEntityNumber = paDataSyncPOJO.getEntryNumber();
    }
    
    public FAFSimpleReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
        Set<String> flexFields, boolean throwException)
    {
        this(rowMeta, newRowMeta, paDataSyncPOJO, flexFields);
        this.throwException = throwException;
    }
    
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector)
    {
        // Entry ids whose level-2 fields have already been written in this group; it is created
        // fresh for each group.
        Set<Long> isAssignEntryId = new HashSet<>(10);
        // Position of the row within the group; only row 0 is sure to receive every field.
        int i = 0;
        for (RowX rowX : iterable)
        {
            RowX result = new RowX(newRowMeta.getFieldCount());
            result.setValues(rowXValue.clone());
            // 0L stands for a row with no entry id. Since 0 is added to the set after the first
            // row, level-2 fields then behave like level-1 fields.
            Long entryId = 0L;
            // 设置ID
            FAFDataSyncUtil.setRowXValue(result, "id", getId(), newRowMeta, throwException);
            // 设置源单ID
            FAFDataSyncUtil.setRowXValue(result,
                "sourcebillid",
                rowX.get(rowMeta.getFieldIndex("id")),
                newRowMeta,
                throwException);
            // 获取分录id
            if (StringUtils.isNotEmpty(entryEntityNumber) && rowMeta.getFieldIndex(entryEntityNumber, false) != -1)
            {
                // Read only when the entry column is configured and present in rowMeta.
                entryId = rowX.getLong(rowMeta.getFieldIndex(entryEntityNumber));
            }
            // 基础字段映射
            for (Map.Entry<String, String> entry : directInputMap.entrySet())
            {
                // 级别1字段只在首行赋值，级别2字段在同一分录内只赋值一次
                if ((i > 0 && levelMeasureMap.get(1) != null && levelMeasureMap.get(1).contains(entry.getValue()))
                    || (i > 0 && levelMeasureMap.get(2) != null
                        && levelMeasureMap.get(2).contains(entry.getValue())
                        && isAssignEntryId.contains(entryId)))
                {
                    // Example with entry ids 100, 100, 200. Row 0 gets all fields. Row 1 skips
                    // level-1 and level-2 fields, because 100 has already been seen. Row 2 skips
                    // level-1 fields but writes level-2 fields for the new entry 200. Skipped
                    // targets keep their template default.
                    continue;
                }
                // The level check compares the source field name (the mapping value), not the
                // target name.
                FAFDataSyncUtil.setRowXValue(result,
                    entry.getKey(),
                    rowX.get(rowMeta.getFieldIndex(entry.getValue())),
                    newRowMeta,
                    throwException);
            }
            
            // 辅助资料字段
            for (String field : assistList)
            {
                // Flex fields are not level-controlled and are copied on every row.
                FAFDataSyncUtil.setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)), newRowMeta,
                    throwException);
            }
            
            // 默认值字段映射
            for (Map.Entry<String, Object> defaultEntry : paDataSyncPOJO.getDefaultValueMap().entrySet())
            {
                // Defaults are written after the mapped fields, so they also fill targets that
                // were skipped by level control.
                FAFDataSyncUtil.setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue(), newRowMeta,
                    throwException);
            }
            // 取指定条件下的值
            for (Map.Entry<String, String> conditionEntry : paDataSyncPOJO.getConditionMap().entrySet())
            {
                // A new condition is built for every row and entry; conditions ignore levels, so
                // they are evaluated on every row.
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
            // The date transformer reads the source row and runs before the relationship transform
            // reworks the result in place.
            if (dateTransFormer != null)
            {
                dateTransFormer.convert(result, newRowMeta, rowX, rowMeta);
            }
            if (transformer != null)
            {
                transformer.convert(result, newRowMeta);
            }
            // The counter and the seen set are updated only after the row is fully built, so a
            // row's own entry id never blocks its own level-2 fields.
            i++;
            isAssignEntryId.add(entryId);
            // Exactly one output row is collected per input row.
            collector.collect(result);
        }
    }
    
    @Override
    public RowMeta getResultRowMeta()
    {
        return newRowMeta;
    }
    
}
