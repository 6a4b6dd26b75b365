/*
 * Gives vector processors shared behaviour. Deleting knowledge data goes straight to
 * VectorSchemaHelper for the given schema. createFields builds the field descriptors that a
 * schema-creation request sends. The field keys it generates are the same keys that callback
 * responses later fill with values.
 */
package kd.fi.psa.business.base.vector.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;

/**
 * 处理不同类型的知识的抽象基类
 */
public abstract class AbstractVectorProcessor implements IVectorProcessor {

    @Override
    public void deleteData(String schemaNumber, List<Object> dataIdList) {
        VectorSchemaHelper.batchDelKnowledge(schemaNumber, dataIdList);
    }

    /**
     * Builds fieldCnt string fields, each with a global id from one batch call and both full-text
     * and vector indexing on. For example, fieldCnt 2 gives fieldKey0/fieldName0 and
     * fieldKey1/fieldName1, so response maps must use exactly these fieldKey names.
     */
    protected List<Map<String, Object>> createFields(int fieldCnt) {
        List<Map<String, Object>> fieldList = new ArrayList<>(fieldCnt);
        long[] genGlobalLongIds = DB.genGlobalLongIds(fieldCnt);
        for (int i = 0; i < fieldCnt; i++) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put("fieldId", genGlobalLongIds[i]);
            // 维度名称，以fieldKey做拼接，如fieldKey0,fieldKey1。从0开始
            fieldMap.put("fieldKey", "fieldKey" + i);
            // 维度含义
            fieldMap.put("fieldName", "fieldName" + i);
            // 类型
            fieldMap.put("fieldType", "string");
            // 开启全文索引
            fieldMap.put("fullIndexEnable", true);
            // 开启向量索引
            fieldMap.put("vectorIndexEnable", true);
            fieldList.add(fieldMap);
        }
        return fieldList;
    }

}
