/*
 * Reads basic analysis parameters that are stored as serialized entity JSON in tda_param_basic
 * rows, keyed by entity name. getSrcDataEntities loads the row, fits its data array to the
 * entity's current property count through checkBuildJsonParamStr, and deserializes the result into
 * a DynamicObject of that entity type. checkBuildJsonParamStr also saves the adjusted JSON back,
 * and getAppBooleamParameter reads one boolean property from the deserialized object.
 */
package kd.fi.psa.business.anls.gm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财务分析基础参数
 */
public class BasicParamHelper {

    // 基础参数表
    public final static String TABLE_TDA_PARAM_BASIC = "tda_param_basic";

    //参数具体内容
    public final static String BASICPARAMKEY_PARAMS_TAG = "params_tag";

    /**
     * 获取应用的布尔参数
     */
    public static boolean getAppBooleamParameter(String entityKey, String contentKey) {
        // Returns false both when no parameter row exists and when the property is null; a
        // non-null value must be a Boolean to pass the cast.
        DynamicObject dynamicObjectContent = getSrcDataEntities(entityKey);

        if (dynamicObjectContent != null && dynamicObjectContent.get(contentKey) != null) {
            return (Boolean) dynamicObjectContent.get(contentKey);
        }

        return false;
    }

    private static DynamicObject getSrcDataEntities(String entityKey) {
        QFilter qFilter = new QFilter("name", "=", entityKey);
        // Loads only id, nodeid and params_tag, which is enough to read the JSON and to save the
        // record back.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(TABLE_TDA_PARAM_BASIC, "id,nodeid," + BASICPARAMKEY_PARAMS_TAG, qFilter.toArray());
        if (!ObjectUtils.isEmpty(dynamicObject)) {
            String jsonString = (String) dynamicObject.get(BASICPARAMKEY_PARAMS_TAG);
            MainEntityType subMainType = EntityMetadataCache.getDataEntityType(entityKey);
            DataEntityPropertyCollection dataEntityProperties = subMainType.getProperties();
            if (jsonString != null)
                jsonString = checkBuildJsonParamStr(jsonString, dataEntityProperties, dynamicObject, 0);

            return (DynamicObject) DataEntitySerializer.deSerializerFromString(jsonString, subMainType);
        }
        return null;
    }

    /**
     * 检验新增的参数字段处理
     */
    public static String checkBuildJsonParamStr(String jsonString, DataEntityPropertyCollection dataEntityProperties, DynamicObject dynamicObject, Integer paramsGeneralFlag) {
        JSONObject jsonObject = JSON.parseObject(jsonString);
        JSONArray data = (JSONArray) jsonObject.get("data");
        // When the data array's length differs from the property count and the flag is 0, the
        // values are copied into an array of the right length, with extras dropped and missing
        // ones set to null; e.g. 3 values for 5 properties give [v0, v1, v2, null, null]. The
        // copied values are stored through toString, and the record is saved before returning, so
        // this read path can write to the database.
        if (data.size() != dataEntityProperties.size() && paramsGeneralFlag == 0) {
            String[] propertyArray = new String[dataEntityProperties.size()];
            // 如果没有，跟新一下这个基础参数
            for (int i = 0; i < dataEntityProperties.size(); i++) {
                if (i < data.size()) {
                    propertyArray[i] = data.get(i) == null ? null : data.get(i).toString();
                } else {
                    propertyArray[i] = null;
                }
            }
            String json = JSON.toJSONString(propertyArray);
            JSONArray jsonArray = JSON.parseArray(json);
            jsonObject.put("data", jsonArray);
            jsonString = jsonObject.toJSONString();
            dynamicObject.set(BasicParamHelper.BASICPARAMKEY_PARAMS_TAG, jsonString);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return jsonString;
        }

        return jsonString;
    }
}
