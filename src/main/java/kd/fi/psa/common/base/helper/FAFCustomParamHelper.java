/*
 * Custom parameters of the application. The number of rows sent to the vector service in one batch is
 * the app parameter "vectorbatchlimit" of psa (root organization); unset or not positive, it is 1000.
 */
package kd.fi.psa.common.base.helper;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FAFCustomParamHelper {

    private static final int DEFAULT_VECTOR_BATCH_LIMIT = 1000;

    public static int getVectorBatchLimit() {
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
        Object limit = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "vectorbatchlimit");
        int value = limit == null ? 0 : Integer.parseInt(limit.toString());
        return value > 0 ? value : DEFAULT_VECTOR_BATCH_LIMIT;
    }
}
