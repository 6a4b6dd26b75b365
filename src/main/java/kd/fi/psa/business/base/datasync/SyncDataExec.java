/*
 * Validation and sync entry points that report their outcome as an ErrorCode; the defaults do
 * nothing and return a success code.
 */
package kd.fi.psa.business.base.datasync;

import kd.bos.exception.ErrorCode;

public interface SyncDataExec {

    /**
     * 有效性校验
     */
    default ErrorCode valid() {
        return new ErrorCode("success","success");
    }

    /**
     * @param sync 是否同步数据
     */
    default ErrorCode sync(boolean sync) {
        return new ErrorCode("success","success");
    }


    @Deprecated
    default void registerTask() {


    }
}
