// Stand-in for the host platform: application parameters, read from bos_appparameter records
// (app, org, view type, key and the value as JSON text).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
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
}
