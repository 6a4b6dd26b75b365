// Stand-in for the host platform: application parameters, read from bos_appparameter records
// (app, org, view type, key and the value as JSON text); an application's custom parameters are
// those of its records with no org.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "value", new QFilter[]{
                new QFilter("app", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId()),
                new QFilter("viewtype", "=", param.getViewType()), new QFilter("key", "=", key)});
        return row == null ? null : SerializationUtils.fromJsonString(row.getString("value"), Object.class);
    }

    /** The values of the asked keys that the application has (a key without a value is absent). */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparameter", "key,value", new QFilter[]{
                new QFilter("app", "=", param.getAppId()), new QFilter("key", "in", param.getKeys())})) {
            Object value = SerializationUtils.fromJsonString(row.getString("value"), Object.class);
            values.put(row.getString("key"), value == null ? null : String.valueOf(value));
        }
        return values;
    }
}
