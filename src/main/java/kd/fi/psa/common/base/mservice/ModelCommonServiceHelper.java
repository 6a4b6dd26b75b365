/*
 * Names of an analysis model's tables. The type-specific fields hold the table number ("dyn..." on
 * the default database in tablenumber, "dym..." on ClickHouse in tablenumberck) and name; the
 * table's entity is "psa_" followed by the number (blank while the number is), and its detail
 * table's entity has "_d" appended.
 */
package kd.fi.psa.common.base.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.psa.common.base.designer.enums.DataBaseType;

public class ModelCommonServiceHelper {
    public static final String TABLE_PREFIX = "psa_";

    /**
     * The entity of the model's table on the given database.
     */
    public static String getTableNumberView(DataBaseType dataBaseType, DynamicObject model) {
        String tablenumber = model.getString(DataBaseType.ClickHouse.eq(dataBaseType) ? "tablenumberck" : "tablenumber");
        return StringUtils.isBlank(tablenumber) ? "" : TABLE_PREFIX + tablenumber.trim();
    }

    public static String getTableNameView(DataBaseType dataBaseType, DynamicObject model) {
        String tablename = model.getString(DataBaseType.ClickHouse.eq(dataBaseType) ? "tablenameck" : "tablename");
        return StringUtils.isBlank(tablename) ? "" : tablename.trim();
    }

    /**
     * The table name on the model's own database.
     */
    public static String getTableNameView(DynamicObject model) {
        return getTableNameView(DataBaseType.getEnum(model), model);
    }

    /**
     * The entity of the model's table on the model's own database.
     */
    public static String getTableNumber(DynamicObject model) {
        return getTableNumberView(DataBaseType.getEnum(model), model);
    }

    /**
     * Whether the entity's table is split into shards.
     */
    public static boolean isShardingEntity(String entityNumber) {
        return EntityMetadataCache.exists(entityNumber) && EntityMetadataCache.getDataEntityType(entityNumber).isSharding();
    }
}
