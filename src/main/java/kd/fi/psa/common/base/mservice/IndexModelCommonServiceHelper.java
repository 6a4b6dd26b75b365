/*
 * Names of an index model's table: the table entity is "psa_dyi" followed by the model's table
 * number (blank while the number is), named by the model's table name.
 */
package kd.fi.psa.common.base.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class IndexModelCommonServiceHelper {
    public static final String TABLE_PREFIX = "psa_dyi";

    public static String getTableNumberView(DynamicObject indexModel) {
        String tablenumber = indexModel.getString("tablenumber");
        return StringUtils.isBlank(tablenumber) ? "" : TABLE_PREFIX + tablenumber.trim();
    }

    public static String getTableNameView(DynamicObject indexModel) {
        String tablename = indexModel.getString("tablename");
        return StringUtils.isBlank(tablename) ? "" : tablename.trim();
    }
}
