/*
 * Turns a task request's JSON into the parameter object that matches its operation type. get
 * guards against a null type, since switching on a null enum would throw NullPointerException.
 * create then picks the parameter class and either deserializes the JSON into it or, when the JSON
 * is blank, returns a fresh empty instance. Unlike the executor and processor factories, nothing
 * is cached: each call yields a new object.
 */
package kd.fi.psa.business.base.management.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.common.base.management.bo.param.request.BatchUpdateTaskParam;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;
import kd.fi.psa.common.base.management.bo.param.request.RegisterTaskParam;
import kd.fi.psa.common.base.management.bo.param.request.TaskParam;
import kd.fi.psa.common.base.management.bo.param.request.UpdateTaskParam;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.exception.TaskInitException;

/**
 * @Description 任务参数对象工厂
 **/
public class TaskParamFactory {
	private static final Log logger = LogFactory.getLog(TaskParamFactory.class);

	/**
	 * @Param  taskOptTypeEnum : 任务操作类型枚举值
	 * @Param  jsonData : 任务请求参数的JSON字符串
	 * @return T : 具体类型的任务参数对象
	 **/
	public static <T extends TaskParam> T get(TaskOptTypeEnum taskOptTypeEnum, String jsonData) throws TaskInitException {
		if(taskOptTypeEnum == null){
			throw new TaskInitException(ResManager.loadKDString("[TaskParamFactory] 任务操作类型枚举值不能为空。", "TaskParamFactory_0", "fi-psa-business", new Object[0]));
		}
		return create(taskOptTypeEnum, jsonData);
	}

	/**
	 * @Param  taskOptTypeEnum : 任务操作类型枚举值
	 * @Param  jsonData : 任务请求参数的JSON字符串
	 * @return T : 具体类型的任务参数对象
	 **/
	private static <T extends TaskParam> T create(TaskOptTypeEnum taskOptTypeEnum, String jsonData) throws TaskInitException {
		Class<?> clazz;
		switch (taskOptTypeEnum) {
			case QUERY:
				clazz = QueryTaskParam.class;
				break;
			case REGISTER:
				clazz = RegisterTaskParam.class;
				break;
			case UPDATE:
				clazz = UpdateTaskParam.class;
				break;
			case BATCH_UPDATE:
				clazz = BatchUpdateTaskParam.class;
				break;
			default:
				throw new TaskInitException(String.format(ResManager.loadKDString("“TaskParamFactory”任务操作类型枚举值“%s”不存在。", "TaskParamFactory_1", "fi-psa-business", new Object[0]), taskOptTypeEnum.getCode()));
		}

		// Deserialization and construction failures are logged with their cause and rethrown as
		// TaskInitException with a localized message only, so callers never see the parser's own
		// exception type.
		try {
			T taskParam;
			if(StringUtils.isBlank(jsonData)){
				taskParam = (T)clazz.newInstance();
			} else {
				// The cast is unchecked; the class chosen by the switch must match the T the
				// caller expects.
				taskParam = (T)SerializationUtils.fromJsonString(jsonData, clazz);
			}
			return taskParam;
		} catch (Exception ex) {
			logger.error("[TaskParamFactory] 初始化任务参数对象失败", ex);
			throw new TaskInitException(ResManager.loadKDString("[TaskParamFactory] 初始化任务参数对象失败。", "TaskParamFactory_2", "fi-psa-business", new Object[0]));
		}
	}
}
