/*
 * Supplies the task process handler for an operation type, building each handler once and caching
 * it for reuse by all callers. get rejects a null type, then consults a static ConcurrentHashMap
 * keyed by the type code. Only on a miss does create choose the concrete processor class by switch
 * and instantiate it reflectively through its no-argument constructor.
 */
package kd.fi.psa.business.base.management.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.management.exec.processor.manage.BatchUpdateTaskManagementProcessor;
import kd.fi.psa.business.base.management.exec.processor.manage.QueryTaskManagementProcessor;
import kd.fi.psa.business.base.management.exec.processor.manage.RegisterTaskManagementProcessor;
import kd.fi.psa.business.base.management.exec.processor.manage.TaskManagementProcessor;
import kd.fi.psa.business.base.management.exec.processor.manage.UpdateTaskManagementProcessor;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.exception.TaskInitException;

public class TaskManagementProcessorFactory {
	private static final Log logger = LogFactory.getLog(TaskManagementProcessorFactory.class);
	private static final Map<String, TaskManagementProcessor> taskProcessorMap = new ConcurrentHashMap<>();

	/**
	 *@Param  taskOptTypeEnum : 任务操作类型枚举值
	 *@return T : 具体类型的任务过程处理器实现
	 **/
	public static <T extends TaskManagementProcessor> T get(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
		if(taskOptTypeEnum == null){
			throw new TaskInitException(ResManager.loadKDString("[TaskManagementProcessorFactory] 任务操作类型枚举值不能为空。", "TaskManagementProcessorFactory_0", "fi-psa-business", new Object[0]));
		}

		String key = taskOptTypeEnum.getCode();
		// computeIfAbsent runs create at most once per code, even under concurrent calls. A
		// TaskInitException from create leaves the map unchanged, so a later call retries.
		return (T) taskProcessorMap.computeIfAbsent(key, k -> create(taskOptTypeEnum));
	}

	/**
	 *@Param  taskOptTypeEnum : 任务操作类型枚举值
	 *@return T : 创建任务过程处理器
	 **/
	private static <T extends TaskManagementProcessor> T create(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
		Class clazz;
		switch (taskOptTypeEnum) {
			case QUERY:
				clazz = QueryTaskManagementProcessor.class;
				break;
			case REGISTER:
				clazz = RegisterTaskManagementProcessor.class;
				break;
			case UPDATE:
				clazz = UpdateTaskManagementProcessor.class;
				break;
			case BATCH_UPDATE:
				clazz = BatchUpdateTaskManagementProcessor.class;
				break;
			// Reached for any operation type without a processor class listed above.
			default:
				throw new TaskInitException(String.format(ResManager.loadKDString("“TaskManagementProcessorFactory”不支持任务操作类型枚举值“%s”。", "TaskManagementProcessorFactory_1", "fi-psa-business", new Object[0]), taskOptTypeEnum.getCode()));
		}

		try {
			return (T) clazz.newInstance();
		} catch (Exception ex) {
			logger.error("[TaskManagementProcessorFactory] 初始化任务过程处理器对象失败", ex);
			throw new TaskInitException(ResManager.loadKDString("“TaskManagementProcessorFactory”初始化任务过程处理器对象失败。", "TaskManagementProcessorFactory_2", "fi-psa-business", new Object[0]));
		}
	}
}
