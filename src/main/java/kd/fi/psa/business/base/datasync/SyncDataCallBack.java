/*
 * Optional hooks called after a sync, after summarizing, and on failure, per organization and
 * period; each defaults to doing nothing.
 */
package kd.fi.psa.business.base.datasync;

import kd.bos.dataentity.entity.DynamicObject;

public interface SyncDataCallBack {

    /**
     * 同步结束后的通知
     */
    default void syncFinished(DynamicObject schema, Long org, Long period){}

    /**
     * 汇总结束时调用
     */
    default void sumFinished(Long org, Long period){}
    /**
     * 发生错误时调用
     */
    default void onFail(Long org, Long period, String message) {}
}
