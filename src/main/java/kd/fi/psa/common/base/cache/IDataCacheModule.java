/*
 * The modules a distributed cache is kept for; each names its own region of the cache.
 */
package kd.fi.psa.common.base.cache;

public interface IDataCacheModule {
    /**
     * 分析应用
     */
    String FAF = "faf";
}
