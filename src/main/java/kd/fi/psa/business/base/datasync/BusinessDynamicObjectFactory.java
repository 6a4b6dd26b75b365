/*
 * Loads configuration records by primary key and wraps them in data-source, dimension, model and
 * sync-schema objects. Every factory goes through loadDynamicObject, which accepts either an
 * already loaded object or a Long key. createDataSyncSchema builds the model and the data source
 * first and then picks the schema class from the data source's type, so both references on the
 * schema record must be filled in.
 */
package kd.fi.psa.business.base.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.datasource.dynamic.BcmDataSource;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasource.dynamic.EntityDataSource;
import kd.fi.psa.business.base.datasource.dynamic.EpmDataSource;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.BcmSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.EntitySyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.EpmSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.GlBalanceSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.InvSyncSchema;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

public class BusinessDynamicObjectFactory {

    /**
     * 从 CACHE 加载动态实体
     *
     * @param pkValue 动态实体或其主键
     */
    public static DynamicObject loadDynamicObject(Object pkValue, String entityNumber) {
        // Only a DynamicObject or a Long works. Any other key type, such as an Integer or a
        // String, or a Long the cache cannot find, falls through to the exception, whose message
        // names the entity's display name.
        if (pkValue instanceof DynamicObject) {
            return (DynamicObject) pkValue;
        } else if (pkValue instanceof Long) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkValue,
                    entityNumber);
            if (obj != null) {
                return obj;
            }
        }

        final LocaleString displayName =
                EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName();

        throw new KDBizException(
                String.format(ResManager
                        .loadKDString("基础资料“%s”的数据不存在或被删除。", "BusinessDynamicObjectFactory_1",
                                "fi-psa-business"),
                        displayName.toString()));

    }

    /**
     * 创建 数据源 对象
     *
     * @param dsId 数据源id
     */
    public static DataSource createDataSource(Object dsId) {
        // The datasource_type field picks the class: BCM and EPM each get their own, and every
        // other type becomes an EntityDataSource.
        final DynamicObject dsObj = loadDynamicObject(dsId, "psa_datasourceconfig");
        final DataSourceTypeEnum sourceType =
                DataSourceTypeEnum.getEnum(dsObj.getString("datasource_type"));

        if (sourceType == DataSourceTypeEnum.BCM) {
            return new BcmDataSource(dsObj);
        } else if (sourceType == DataSourceTypeEnum.EPM) {
            return new EpmDataSource(dsObj);
        } else {
            return new EntityDataSource(dsObj);
        }
    }

    public static DataSyncDimension createDataSyncDimension(Object dimPkVal) {
        final DynamicObject dimObj =
                loadDynamicObject(dimPkVal, "psa_dimension");
        return new DataSyncDimension(dimObj);
    }

    public static DataSyncModel createDataSyncModel(Object modelId) {
        final DynamicObject modelObj =
                loadDynamicObject(modelId, "psa_analysismodel");
        return new DataSyncModel(modelObj);
    }

    /**
     * 创建 数据同步 对象
     *
     * @param schemaId 数据同步id
     */
    public static <T extends DataSyncSchema<? extends DataSource>> T createDataSyncSchema(
            Object schemaId) {
        final DynamicObject schemaObj =
                loadDynamicObject(schemaId, "psa_syncdataschema");

        // These are held as primitive long, so passing them on boxes them to Long, the only key
        // type loadDynamicObject will look up.
        final long modelId = schemaObj.getLong("analysismodel_id");
        final long dsId = schemaObj.getLong("datasource_id");

        // A zero id is treated as an unset reference and is rejected before any load, so the user
        // sees this message rather than a not-found error for the referenced entity.
        if (modelId == 0 || dsId == 0) {
            // 数据源或分析模型为空。
            throw new KDBizException(ResManager.loadKDString("数据源或分析模型为空。", "BusinessDynamicObjectFactory_0",
                    "fi-psa-business"));
        }
        final DataSyncModel model = createDataSyncModel(modelId);
        final DataSource dataSource = createDataSource(dsId);
        final DataSourceTypeEnum sourceType = dataSource.getType();

        // The branch follows the data source's type, not a field on the schema. The caller's type
        // parameter T decides the result type, and any type without a case here throws.
        switch (sourceType) {
            case INV_PERIODBALANCE:
                return FAFUtils.cast(new InvSyncSchema(schemaObj, model, dataSource));
            case BIZVOUCHER:
            case VOUCHER:
            case TEMPPORARY:
                return FAFUtils.cast(new EntitySyncSchema(schemaObj, model, dataSource));
            case GLBALANCE:
                return FAFUtils.cast(new GlBalanceSyncSchema(schemaObj, model, dataSource));
            case EPM:
                return FAFUtils.cast(new EpmSyncSchema(schemaObj, model, dataSource));
            case BCM:
                return FAFUtils.cast(new BcmSyncSchema(schemaObj, model, dataSource));
            default:
                throw new KDBizException("not support datasource type. sourceType: " + sourceType);
        }
    }
}
