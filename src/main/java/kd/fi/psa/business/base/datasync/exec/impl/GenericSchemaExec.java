/*
 * Chooses how one sync schema record is executed and returns the job sessions that run it. The
 * model, the schema, and the org, period, time type and date range from the params are packed into
 * a FAFDataSyncDTO, whose entity type selects the route. Temporary, voucher and business voucher
 * sources get a single standard entity session. EPM sources, and BCM sources whose sync type is
 * false, get one OLAP session per split SQL. Any other type, or an OLAP case that cannot be built
 * or fails its check, yields null rather than an empty list.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.FAFDataSyncDTO;
import kd.fi.psa.business.base.datasync.exec.Exec;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.business.base.datasync.task.FAFOlapDataProcessTask;
import kd.fi.psa.business.base.datasync.task.FAFStandardEntityProcessTask;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.dto.OlapDataExtractingDTO;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.helper.FAFSyncDataSchemeHelper;
import kd.fi.psa.common.base.olap.KdOlapServerHelper;
import kd.fi.psa.common.base.olap.OlapMultipleSplitSQLBuilder;
import kd.fi.psa.common.base.olap.OlapSQLBuilder;

public class GenericSchemaExec implements Exec<DynamicObject, List<JobSession>> {
    private final DataSyncModel syncModel;

    private final DataSyncParams params;

    public GenericSchemaExec(DataSyncModel syncModel, DataSyncParams params) {
        this.syncModel = syncModel;
        this.params = params;
    }

    @Override
    public List<JobSession> exec(DynamicObject schema) {
        FAFDataSyncDTO dto = new FAFDataSyncDTO(syncModel.getDynamic(), schema,
                params.getOrgIdSet().toArray(new Long[0]),
                params.getPeriodIdSet().toArray(new Long[0]),
                params.getTimeType(),
                params.getStartDate(),
                params.getEndDate());

        DataSourceTypeEnum dataSourceType = dto.getEntityType();
        boolean syncType = dto.getSyncType();

        // Standard entity route: the schema record is turned into a typed DataSyncSchema, and
        // exactly one session is created for it.
        if(DataSourceTypeEnum.TEMPPORARY == dataSourceType
                || DataSourceTypeEnum.VOUCHER == dataSourceType
                || DataSourceTypeEnum.BIZVOUCHER == dataSourceType)
        {
            DataSyncSchema<?> dataSyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(schema);
            return Collections.singletonList(FAFStandardEntityProcessTask.createSession(dto.getEntityType(), dto,dataSyncSchema));
        } else if (DataSourceTypeEnum.BCM == dataSourceType && !syncType
                || DataSourceTypeEnum.EPM == dataSourceType) {
            // This branch is reached for EPM of any sync type, but for BCM only when sync type is
            // false, since && binds tighter than || in the condition above. The extracting DTO is
            // built from the schema id and the DTO's org and period sets.
            OlapDataExtractingDTO extractingDTO=FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(schema.getLong("id"),dto.getOrgIdSet(),dto.getPeriodIdSet());

            if(extractingDTO!=null){
                // Extracting values must be built before the check below, which compares this DTO
                // with the DataExtractingDTO passed in the params' exts.
                extractingDTO.buildExtractingValues();
                //校验不通过时不提取数据
                if(!KdOlapServerHelper.checkExtractingOlapData(extractingDTO,(DataExtractingDTO) params.getExts().get("DataExtractingDTO"))){
                    return null;
                }
                //按拆分出的每个SQL分别创建会话
                FAFOlapDataProcessTask olapDataProcessTask = FAFOlapDataProcessTask.getInstance();
                OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder = FAFOlapDataProcessTask.getInstance().validateDimMembersAndGetSQlBuilder(extractingDTO);
                // The map from entity number to id is computed once over the whole split builder
                // and is shared by every per-SQL session below.
                Map<String, Map<String, Long>> entityNumberTransIdMap = olapDataProcessTask.getEntityNumberTransIdMap(extractingDTO, multipleSplitSQLBuilder);
                List<JobSession> list = new ArrayList<>(8);
                // Each next() yields one split SQL builder, and each gets its own execute call
                // with the model's primary key, so the list holds one session per split.
                while ( multipleSplitSQLBuilder.hasNext()) {
                    OlapSQLBuilder sqlBuilder = multipleSplitSQLBuilder.next();
                    list.add(FAFOlapDataProcessTask.getInstance().execute(extractingDTO, (Long) syncModel.getPkValue(),sqlBuilder,entityNumberTransIdMap));
                }
                return list;
            }
        }
        // Also reached when the OLAP extracting DTO could not be built.
        return null;
    }
}
