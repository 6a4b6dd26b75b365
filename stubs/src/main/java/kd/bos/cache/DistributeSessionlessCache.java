// Stand-in for the host platform: a shared key-value cache.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    <T> T get(String key);

    void put(String key, String value, int timeoutSeconds);

    void put(String key, String value);
}
