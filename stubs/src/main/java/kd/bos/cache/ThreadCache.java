// Stand-in for the host platform: values cached per thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return (T) map.get(key);
    }

    /** As get; the flag (whether the platform may also keep the value per request) changes nothing here. */
    public static <T> T get(String key, Supplier<T> supplier, boolean onlyCurrentRequest) {
        return get(key, supplier);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
