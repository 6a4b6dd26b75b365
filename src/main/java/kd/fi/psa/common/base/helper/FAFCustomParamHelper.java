/*
 * Custom parameters of the application (app "psa"). The number of rows sent to the vector service in
 * one batch is the custom parameter "vectorbatchlimit"; unset or not a positive number, it is 1000.
 */
package kd.fi.psa.common.base.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FAFCustomParamHelper {

    public static final String VECTOR_BATCH_LIMIT = "vectorbatchlimit";

    private static final int DEFAULT_VECTOR_BATCH_LIMIT = 1000;

    public static int getVectorBatchLimit() {
        AppCustomParam param = new AppCustomParam(AppMetadataCache.getAppInfo("psa").getId(), Collections.singleton(VECTOR_BATCH_LIMIT));
        Map<String, String> values = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        String value = values.get(VECTOR_BATCH_LIMIT);
        int limit = StringUtils.isNotEmpty(value) && value.trim().matches("\\d+") ? Integer.parseInt(value.trim()) : 0;
        return limit > 0 ? limit : DEFAULT_VECTOR_BATCH_LIMIT;
    }
}
