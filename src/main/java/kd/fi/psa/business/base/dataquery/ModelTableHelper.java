/*
 * Decides whether an analysis model's summary and detail tables exist, either as a query filter
 * over model records or as a check on a single model.
 */
package kd.fi.psa.business.base.dataquery;

import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.designer.enums.DataBaseType;

public final class ModelTableHelper {

    private ModelTableHelper() {
    }

    /**
     * 已创建表
     * 1.clickhouse数据类型db的TableNumberCK不为空
     * 2.默认且TableNumber不为空
     *
     * @return 已创建表的过滤条件
     */
    public static QFilter tableCreatedQFilter() {
        // A ClickHouse model counts when its tablenumberck is not a single space, and any other model
        // counts when its tablenumber is not a single space, so the two conditions are ORed.
        QFilter ckTableQFilter = new QFilter("databasetype", "=", DataBaseType.ClickHouse.getCode())
                .and("tablenumberck", "!=", " ");
        QFilter defaultTableQFilter = new QFilter("databasetype", "!=", DataBaseType.ClickHouse.getCode())
                .and("tablenumber", "!=", " ");
        return ckTableQFilter.or(defaultTableQFilter);
    }

    /**
     * Null or zero ids, and ids whose model record cannot be loaded, report false. Otherwise both
     * the summary table and the detail table must exist.
     */
    public static boolean isTableCreated(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return false;
        }

        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(modelId);

        if(modelBusinessDynamic.getDynamic() == null){
            return false;
        }

        return modelBusinessDynamic.exsitTable()
                && modelBusinessDynamic.exsitTable_d();
    }

    /**
     * 汇总表、明细表是否都已创建（包含CK）
     *
     * @return true-已创建，false-未创建
     */
    public static boolean isTableCreated(ModelBusinessDynamic modelBusinessDynamic) {
        if (modelBusinessDynamic == null) {
            return false;
        }
        if(modelBusinessDynamic.getDynamic() == null){
            return false;
        }

        return modelBusinessDynamic.exsitTable() && modelBusinessDynamic.exsitTable_d();
    }

}
