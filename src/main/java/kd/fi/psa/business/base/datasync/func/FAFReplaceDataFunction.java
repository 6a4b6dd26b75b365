/*
 * Copies one source field of each row, in place, into a target field whose name is the given name
 * minus its last three characters. It can also clear that target again when the row's class-type
 * column does not match a configured entity. The row layout never changes, so the input meta is
 * also the result meta.
 */
package kd.fi.psa.business.base.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.model.MultiClassDimensionInfo;
import kd.fi.psa.business.base.datasync.util.FAFDataSyncUtil;

public class FAFReplaceDataFunction extends MapFunction
{
    
    private static final long serialVersionUID = 8327709209776402281L;
    private final Integer sourceFieldIndex;
    private String targetField;
    private final RowMeta rowMeta;
    private MultiClassDimensionInfo multiClassInfo;
    
    public FAFReplaceDataFunction(String sourceField, String targetField, RowMeta rowMeta,
        MultiClassDimensionInfo multiClassInfo)
    {
        this.sourceFieldIndex = rowMeta.getFieldIndex(sourceField, false);
        // For example, "abcdef" becomes "abc". Names of three characters or fewer leave
        // targetField null, which turns off the copy step in map.
        if (targetField.length() > 3)
        {
            this.targetField = targetField.substring(0, targetField.length() - 3);
        }
        this.rowMeta = rowMeta;
        if (multiClassInfo != null)
        {
            this.multiClassInfo = multiClassInfo;
            // Resolves the class-type alias column once and stores its index on the passed-in info
            // object itself, so the caller's instance is modified.
            this.multiClassInfo.setAliasIndex(rowMeta.getFieldIndex(multiClassInfo.getItemClassTypeAlias()));
        }
    }
    
    @Override
    public RowX map(RowX rowX)
    {
        // 如果源字段存在，且目标字段存在
        if (sourceFieldIndex != -1 && targetField != null)
        {
            FAFDataSyncUtil.setRowXValue(rowX, targetField, rowX.get(sourceFieldIndex), rowMeta);
        }
        if (multiClassInfo != null)
        {
            if (!multiClassInfo.getTargetFieldEntity().equals(rowX.getString(multiClassInfo.getAliasIndex())))
            {
                FAFDataSyncUtil.setRowXValue(rowX, targetField, null, rowMeta);
            }
        }
        return rowX;
    }
    
    @Override
    public RowMeta getResultRowMeta()
    {
        return rowMeta;
    }
    
}
