/*
 * Completion and failure hooks for an index sync run; both default to doing nothing.
 */
package kd.fi.psa.business.base.bservice.index.exec;

/**
 * @Description 指标数据同步回调函数
 */
public interface IIndexModelSyncDataCallBack {

    default void onFinish(Object report) {}

    default void onFail(Object report, String message) {}

}
