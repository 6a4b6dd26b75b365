// Stand-in for the host platform: saves entity records (header, entries, multi-select rows) to the
// embedded database; a record without a primary key gets a new one.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return OrmStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        OrmStore.save(objects);
    }

    public static void update(DynamicObject object) {
        OrmStore.save(new DynamicObject[]{object});
    }
}
