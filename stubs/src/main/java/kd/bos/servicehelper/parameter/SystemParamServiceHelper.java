// Stand-in for the host platform: application parameters, read from bos_appparameter records
// (app, org, view type, key and the value as JSON text); an application's custom parameters are
// read by app and key alone.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "value", filters(param, key));
        return row == null ? null : SerializationUtils.fromJsonString(row.getString("value"), Object.class);
    }

    /** All parameters of the app, org and view type, by key. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparameter", "key,value", filters(param))) {
            values.put(row.getString("key"), SerializationUtils.fromJsonString(row.getString("value"), Object.class));
        }
        return values;
    }

    /** Saves the given parameters (as JSON text), replacing those of the same keys. */
    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            DeleteServiceHelper.delete("bos_appparameter", filters(param, entry.getKey()));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
            row.set("app", param.getAppId());
            row.set("org", param.getOrgId());
            row.set("viewtype", param.getViewType());
            row.set("key", entry.getKey());
            row.set("value", SerializationUtils.toJsonString(entry.getValue()));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static QFilter[] filters(AppParam param) {
        return new QFilter[]{new QFilter("app", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId()),
                new QFilter("viewtype", "=", param.getViewType())};
    }

    private static QFilter[] filters(AppParam param, String key) {
        return ArrayUtils.add(filters(param), new QFilter("key", "=", key));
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
