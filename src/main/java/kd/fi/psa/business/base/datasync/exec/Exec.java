/*
 * Step-wise executor: callers run exec repeatedly while hasNext is true, and by default nothing
 * remains.
 */
package kd.fi.psa.business.base.datasync.exec;

/**
 * 执行器
 */
public interface Exec<T, R> {
    /**
     * 是否还有
     *
     * @return true: 有剩余  false：没有剩余
     */
    default boolean hasNext() {
        return false;
    }

    /**
     * 执行
     *
     * @return 结果
     */
    R exec(T t);
}
