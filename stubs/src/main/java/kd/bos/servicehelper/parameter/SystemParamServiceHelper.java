// Stand-in for the host platform: application parameters, kept per application, view and organization.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(PARAMS.getOrDefault(key(appParam), new HashMap<>()));
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return loadAppParameterFromCache(appParam).get(key);
    }

    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        PARAMS.merge(key(appParam), new HashMap<>(params), (old, added) -> {
            Map<String, Object> all = new HashMap<>(old);
            all.putAll(added);
            return all;
        });
    }

    private static String key(AppParam appParam) {
        return appParam.getAppId() + "/" + appParam.getViewType() + "/" + appParam.getOrgId() + "/" + appParam.getActBookId();
    }
}
