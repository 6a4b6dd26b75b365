// Stand-in for the host platform: runs an entity's operation on records; "save" saves them through
// the ORM, as SaveServiceHelper does.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;

public class OperationServiceHelper {
    public static void executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new KDBizException(entityNumber + "的操作" + operationKey + "不存在");
        }
        OrmStore.save(dataEntities);
    }
}
