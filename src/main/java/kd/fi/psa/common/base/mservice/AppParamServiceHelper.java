/*
 * Reads the psa application's parameters that bound a data sync. syncdataorgsize is the most orgs
 * one sync may take; a blank or unreadable value gives the default of 100.
 */
package kd.fi.psa.common.base.mservice;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AppParamServiceHelper {
    private static final String SYNC_DATA_ORG_SIZE = "syncdataorgsize";
    private static final int DEFAULT_SYNC_DATA_ORG_SIZE = 100;

    public static int getSyncDataOrgSize() {
        try {
            AppCustomParam param = new AppCustomParam(AppMetadataCache.getAppInfo("psa").getId(), Collections.singleton(SYNC_DATA_ORG_SIZE));
            Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
            String value = map.get(SYNC_DATA_ORG_SIZE);
            if (StringUtils.isNotBlank(value)) {
                return Integer.parseInt(value.trim());
            }
        } catch (Exception ex) {
            LogFactory.getLog(AppParamServiceHelper.class).error("psa.exception.getSyncDataOrgSize", ex);
        }
        return DEFAULT_SYNC_DATA_ORG_SIZE;
    }
}
