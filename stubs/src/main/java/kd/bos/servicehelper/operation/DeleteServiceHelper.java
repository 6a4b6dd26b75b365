// Stand-in for the host platform: deletes entity records, with their entries, from the embedded
// database.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.delete(EntityMetadataCache.getDataEntityType(entityName),
                OrmStore.queryPrimaryKeys(entityName, filters, null, -1));
    }
}
