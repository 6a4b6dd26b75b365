// Stand-in for the host platform: the cache factory; each named shared cache is an in-process map
// whose entries expire after their timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared factory hands out an in-memory cache per region name, created on first request and
 * kept for the life of the process; an expired entry is dropped only when get reads it.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent(region, k -> new MapCache());
    }

    private static class MapCache implements DistributeSessionlessCache {
        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key) {
            Object[] entry = values.get(key);
            if (entry == null) {
                return null;
            }
            if ((Long) entry[1] < System.currentTimeMillis()) {
                values.remove(key);
                return null;
            }
            return (T) entry[0];
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }

        @Override
        public void put(String key, String value) {
            values.put(key, new Object[]{value, Long.MAX_VALUE});
        }
    }
}
