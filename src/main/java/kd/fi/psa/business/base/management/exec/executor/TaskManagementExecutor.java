/*
 * Abstract base that every task-management operation executor extends.
 */
package kd.fi.psa.business.base.management.exec.executor;

/**
 * TaskManagementExecutor
 *  任务管理执行器
 */
public abstract class TaskManagementExecutor<P> {

    public abstract Object execute(P param);

}
