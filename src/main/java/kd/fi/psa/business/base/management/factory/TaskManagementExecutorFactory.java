/*
 * Hands out one task executor per operation type, creating it on first request and reusing it
 * afterwards. get validates the enum and looks it up by its code in a shared ConcurrentHashMap. On
 * a miss, create maps the enum to a concrete executor class and builds it with its no-argument
 * constructor. Every caller asking for the same type therefore shares a single instance for the
 * life of the class.
 */
package kd.fi.psa.business.base.management.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.management.exec.executor.BatchUpdateTaskManagementExecutor;
import kd.fi.psa.business.base.management.exec.executor.QueryTaskManagementExecutor;
import kd.fi.psa.business.base.management.exec.executor.RegisterTaskManagementExecutor;
import kd.fi.psa.business.base.management.exec.executor.TaskManagementExecutor;
import kd.fi.psa.business.base.management.exec.executor.UpdateTaskManagementExecutor;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.exception.TaskInitException;

public class TaskManagementExecutorFactory {
	private static final Log logger = LogFactory.getLog(TaskManagementExecutorFactory.class);
	/**
	 * Keyed by the TaskOptTypeEnum code rather than the enum itself, and filled only through
	 * computeIfAbsent, so concurrent first calls end up with one stored instance.
	 */
	private static final Map<String, TaskManagementExecutor> taskExecutorMap = new ConcurrentHashMap<>();

	/**
	 *@Param  taskOptTypeEnum : 任务操作类型枚举值
	 *@return T : 具体类型的任务执行器实现
	 **/
	public static <T extends TaskManagementExecutor> T get(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
		if(taskOptTypeEnum == null){
			throw new TaskInitException(ResManager.loadKDString("[TaskManagementExecutorFactory] 任务操作类型枚举值不能为空。", "TaskManagementExecutorFactory_0", "fi-psa-business", new Object[0]));
		}

		String key = taskOptTypeEnum.getCode();
		// If create throws, the exception propagates and no entry is stored, so the next call
		// tries again. The cast is unchecked: asking for the wrong T fails at the caller's
		// assignment.
		return (T) taskExecutorMap.computeIfAbsent(key, k -> create(taskOptTypeEnum));
	}

	/**
	 *@Param  taskOptTypeEnum : 任务操作类型枚举值
	 *@return T : 创建任务执行器
	 **/
	private static <T extends TaskManagementExecutor> T create(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
		Class clazz;
		switch (taskOptTypeEnum) {
			case QUERY:
				clazz = QueryTaskManagementExecutor.class;
				break;
			case REGISTER:
				clazz = RegisterTaskManagementExecutor.class;
				break;
			case UPDATE:
				clazz = UpdateTaskManagementExecutor.class;
				break;
			case BATCH_UPDATE:
				clazz = BatchUpdateTaskManagementExecutor.class;
				break;
			default:
				throw new TaskInitException(String.format(ResManager.loadKDString("“TaskManagementExecutorFactory”不支持任务操作类型枚举值“%s”。", "TaskManagementExecutorFactory_1", "fi-psa-business", new Object[0]), taskOptTypeEnum.getCode()));
		}

		try {
			return (T) clazz.newInstance();
		} catch (Exception ex) {
			logger.error("[TaskManagementExecutorFactory] 初始化任务执行器对象失败", ex);
			throw new TaskInitException(ResManager.loadKDString("“TaskManagementExecutorFactory”初始化任务执行器对象失败。", "TaskManagementExecutorFactory_2", "fi-psa-business", new Object[0]));
		}
	}
}
