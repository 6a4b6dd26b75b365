/*
 * The application's own parameters (app "psa"): useAlgoX tells whether index calculation runs on
 * the AlgoX engine (parameter "usealgox" = "true"); otherwise it runs on the Algo engine.
 */
package kd.fi.psa.common.base.common;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FAFSystemParamHelper {

    public static final String USE_ALGOX = "usealgox";

    public static boolean useAlgoX() {
        AppCustomParam param = new AppCustomParam(AppMetadataCache.getAppInfo("psa").getId(), Collections.singleton(USE_ALGOX));
        Map<String, String> values = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        return "true".equalsIgnoreCase(values.get(USE_ALGOX));
    }
}
