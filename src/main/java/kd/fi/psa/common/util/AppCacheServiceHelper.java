/*
 * The application's shared cache (region "psa"): values are kept as text.
 */
package kd.fi.psa.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class AppCacheServiceHelper {
    /**
     * One distributed cache for region "psa", created when the class loads and shared by every
     * caller.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("psa");

    public static String get(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, Object value) {
        // String.valueOf turns a null value into the text "null"; no timeout is set here.
        CACHE.put(key, String.valueOf(value));
    }

    public static void put(String key, String value, int timeoutSeconds) {
        CACHE.put(key, value, timeoutSeconds);
    }
}
