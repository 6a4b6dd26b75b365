/*
 * Supplies a bounded row-count limit read from the psa application's custom parameter named by
 * key, with defaultCount as fallback. getCount loads the value lazily on first use. A missing,
 * empty or out-of-range value leaves count null, so every later call reads the parameter again and
 * returns the default in the meantime.
 */
package kd.fi.psa.business.base.bservice.limit;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 限制条数规则校验
 *
 */
public class LimitCountValidator {

    private final String key;
    private final int max_count;
    private final int min_count;
    private final int defaultCount;
    private Integer count;
    public LimitCountValidator(String key, int max, int min, int defaultCount) {
        this.key = key;
        this.max_count = max;
        this.min_count = min;
        this.defaultCount = defaultCount;
    }

    private void initCount() {
        try {
            this.count = loadCountBy("psa");
        } catch (Exception ex) {
            // A failure, such as parseInt rejecting a non-numeric value, caches defaultCount, so
            // later calls do not retry.
            this.count = this.defaultCount;
            LogFactory.getLog(LimitCountValidator.class).error("psa.exception", ex);
        }
    }

    private Integer loadCountBy(String appId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Collections.singleton(key));
        Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        String valdstr = map.get(key);
        if (StringUtils.isNotEmpty(valdstr)){
            int val = Integer.parseInt(valdstr.trim());
            // Both bounds are inclusive: with min 1 and max 100, "100" is accepted and "101"
            // yields null.
            if (min_count <= val && val <= max_count) {
                return val;
            }
        }
        return null;
    }

    public int getCount() {
        if (this.count == null) {
            initCount();
        }
        if (count == null) return defaultCount;
        return count;
    }
}
