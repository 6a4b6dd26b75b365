/*
 * Reads a sync schema (psa_syncdataschema) whose source is an OLAP cube (an EPM model, or a BCM
 * model read by query) into what the extraction needs. The model's dimensions of select type
 * "source dimension" take the members of the cube dimension they are mapped to (psa_epmdimmapping
 * or psa_cmdimmapping for the source's model), turned into the ids of the dimension's entity;
 * constant dimensions take their value; mapped dimensions go through their mapping relationships.
 * The schema's measures take the cube's amount of the member combination they are mapped to
 * (psa_epmmeasuremapping or psa_cmmeasuremapping).
 */
package kd.fi.psa.common.base.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.datasource.dynamic.BcmDataSource;
import kd.fi.psa.business.base.datasource.dynamic.EpmDataSource;
import kd.fi.psa.common.base.dto.OlapDataExtractingDTO;
import kd.fi.psa.common.base.engine.task.impl.FAFDataSyncTaskBuilder;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.FAFOlapSelectTypeEnum;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

public class FAFSyncDataSchemeHelper {

    /**
     * The extraction of the schema for the orgs and periods, or null when its source is no OLAP
     * cube.
     */
    public static OlapDataExtractingDTO buildOlapDataExtractingDTO(long schemaId, Set<Long> orgIds, Set<Long> periodIds) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(schemaId, "psa_syncdataschema");
        DynamicObject source = schema.getDynamicObject("datasource");
        DataSourceTypeEnum type = DataSourceTypeEnum.getEnum(source.getString("datasource_type"));
        OlapFromServiceEnum service;
        String catalog;
        Object system;
        if (type == DataSourceTypeEnum.EPM) {
            EpmDataSource dataSource = new EpmDataSource(source);
            service = OlapFromServiceEnum.EPM;
            catalog = dataSource.getModelNum();
            system = dataSource.getImportSystemId();
        } else if (type == DataSourceTypeEnum.BCM && !source.getBoolean("synctype")) {
            BcmDataSource dataSource = new BcmDataSource(source);
            service = OlapFromServiceEnum.BCM;
            catalog = dataSource.getModelNum();
            system = dataSource.getImportSystemId();
        } else {
            return null;
        }
        Long sourceModelId = Long.valueOf(system.toString());
        String prefix = service == OlapFromServiceEnum.EPM ? "epm" : "cm";
        DynamicObject model = schema.getDynamicObject("analysismodel");
        OlapDataExtractingDTO dto = new OlapDataExtractingDTO(schemaId, (Long) model.getPkValue(), orgIds, periodIds);
        dto.setService(service);
        dto.setCatalog(catalog);

        // model dimension id -> the cube dimension it is mapped to
        Map<Object, String> sourceDims = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("psa_" + prefix + "dimmapping",
                "dimension, " + prefix + "dimension.number as sourcedim",
                new QFilter(prefix + "model", "=", sourceModelId).toArray())) {
            sourceDims.put(row.get("dimension"), row.getString("sourcedim"));
        }
        Map<Object, String> necessities = new HashMap<>();
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            necessities.put(row.get("dimension_id"), row.getString("necessity_dim"));
        }
        List<String> selected = new ArrayList<>();
        for (DynamicObject entry : schema.getDynamicObjectCollection("dimensionmapentry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String selectType = entry.getString("dimensionselecttype");
            if (DimensionSelectTypeEnum.CONSTANT.getCode().equals(selectType)) {
                dto.getDefaultValueMap().put(dimension.getString("number"), entry.get("constantvalue"));
                continue;
            }
            String sourceDim = sourceDims.get(dimension.getPkValue());
            if (!DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(selectType) || sourceDim == null) {
                continue;
            }
            String entity = dimension.getString("dimensionsource.number");
            dto.getFieldMappings().put(sourceDim, dimension.getString("number"));
            dto.getSourceEntities().put(sourceDim, entity);
            selected.add(sourceDim);
            String necessity = necessities.get(dimension.getPkValue());
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                dto.setOrgDim(sourceDim);
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                dto.setPeriodDim(sourceDim);
                dto.setPeriodEntity(entity);
            }
        }
        dto.getSelectDimensionMap().put(Integer.valueOf(DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode()), selected);
        dto.setMappingRelationShipDTOs(FAFDataSyncTaskBuilder.buildMappingRelationShip(schemaId));
        buildMeasureMembers(dto, schema, prefix, sourceModelId);
        return dto;
    }

    /**
     * Each measure of the schema gets the member combination it is mapped to, over the cube
     * dimensions that any of the measures' mappings name (in name order).
     */
    private static void buildMeasureMembers(OlapDataExtractingDTO dto, DynamicObject schema, String prefix, Long sourceModelId) {
        Map<String, Map<String, String>> measureMembers = new HashMap<>();
        Set<String> dims = new TreeSet<>();
        for (DynamicObject entry : schema.getDynamicObjectCollection("measuremapentry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            QFilter filter = new QFilter("measure", "=", measure.getPkValue()).and(prefix + "model", "=", sourceModelId);
            Map<String, String> members = new TreeMap<>();
            for (DynamicObject row : QueryServiceHelper.query("psa_" + prefix + "measuremapping",
                    "entryentity." + prefix + "dimension.number as dim, entryentity.membermodel as membermodel, entryentity.memberid as memberid",
                    filter.toArray())) {
                DynamicObject member = QueryServiceHelper.queryOne(row.getString("membermodel"), "number",
                        new QFilter("id", "=", row.get("memberid")).toArray());
                if (member != null) {
                    members.put(row.getString("dim"), member.getString("number"));
                }
            }
            if (!members.isEmpty()) {
                measureMembers.put(measure.getString("number"), members);
                dims.addAll(members.keySet());
            }
        }
        for (Map.Entry<String, Map<String, String>> measure : measureMembers.entrySet()) {
            StringJoiner key = new StringJoiner(",");
            for (String dim : dims) {
                key.add(String.valueOf(measure.getValue().get(dim)));
            }
            dto.getTransformFieldIndexMap().put(key.toString(), measure.getKey());
        }
        dto.getSelectDimensionMap().put(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode(), new ArrayList<>(dims));
    }
}
