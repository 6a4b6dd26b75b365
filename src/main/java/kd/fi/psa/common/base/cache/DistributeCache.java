/*
 * The cache one module's data-sync and report results are shared through, by key. Each module
 * has its own region; values are texts.
 */
package kd.fi.psa.common.base.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private static final Map<String, DistributeCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private DistributeCache() {
    }

    public static DistributeCache getCache(String module) {
        return CACHES.computeIfAbsent(module, key -> new DistributeCache());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
