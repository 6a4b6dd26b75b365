/*
 * What an extraction from an OLAP cube (an EPM model, or a BCM model read by query) into an
 * analysis model needs, taken from its sync schema: the cube and its service; the source
 * dimensions whose members are turned into the ids of the model's dimension (source dimension ->
 * model field, and the entity the ids are read from); the constants of the model's dimensions;
 * the source dimensions whose member combinations name the measure that receives the cube's
 * amount (member combination -> measure field); the mapping relationships; and, once built, the
 * members the selected orgs and periods are in the cube.
 */
package kd.fi.psa.common.base.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

public class OlapDataExtractingDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long schemaId;
    private final Long modelId;
    private final Set<Long> orgIds;
    private final Set<Long> periodIds;
    private OlapFromServiceEnum service;
    private String catalog;
    private String orgDim;
    private String periodDim;
    private String periodEntity = "bd_period";

    private final Map<String, String> fieldMappings = new LinkedHashMap<>();
    private final Map<String, String> sourceEntities = new HashMap<>();
    private final Map<String, Object> defaultValueMap = new LinkedHashMap<>();
    private final Map<Integer, List<String>> selectDimensionMap = new HashMap<>();
    private final Map<String, String> transformFieldIndexMap = new HashMap<>();
    private List<MappingRelationShipDTO> mappingRelationShipDTOs = new ArrayList<>();
    private final Map<String, Set<String>> extractingValues = new LinkedHashMap<>();

    public OlapDataExtractingDTO(long schemaId, Long modelId, Set<Long> orgIds, Set<Long> periodIds) {
        this.schemaId = schemaId;
        this.modelId = modelId;
        this.orgIds = orgIds;
        this.periodIds = periodIds;
    }

    /**
     * The cube members of the selected orgs and periods: their numbers, kept under the source
     * dimensions the model's org and period are taken from.
     */
    public void buildExtractingValues() {
        extractingValues.clear();
        if (orgDim != null) {
            extractingValues.put(orgDim, numbers("bos_org", orgIds));
        }
        if (periodDim != null) {
            extractingValues.put(periodDim, numbers(periodEntity, periodIds));
        }
    }

    private static Set<String> numbers(String entity, Set<Long> ids) {
        Set<String> numbers = new LinkedHashSet<>();
        if (ids == null || ids.isEmpty()) {
            return numbers;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter("id", "in", ids).toArray())) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    public long getSchemaId() {
        return schemaId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public OlapFromServiceEnum getService() {
        return service;
    }

    public void setService(OlapFromServiceEnum service) {
        this.service = service;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getOrgDim() {
        return orgDim;
    }

    public void setOrgDim(String orgDim) {
        this.orgDim = orgDim;
    }

    public String getPeriodDim() {
        return periodDim;
    }

    public void setPeriodDim(String periodDim) {
        this.periodDim = periodDim;
    }

    public void setPeriodEntity(String periodEntity) {
        this.periodEntity = periodEntity;
    }

    /**
     * source dimension -> model field, for the dimensions whose members are turned into ids.
     */
    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    /**
     * source dimension -> the entity whose ids (by number) its members are turned into.
     */
    public Map<String, String> getSourceEntities() {
        return sourceEntities;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    /**
     * select type code -> the source dimensions selected under it.
     */
    public Map<Integer, List<String>> getSelectDimensionMap() {
        return selectDimensionMap;
    }

    /**
     * member combination of the folded dimensions -> the measure field that receives the amount.
     */
    public Map<String, String> getTransformFieldIndexMap() {
        return transformFieldIndexMap;
    }

    public List<MappingRelationShipDTO> getMappingRelationShipDTOs() {
        return mappingRelationShipDTOs;
    }

    public void setMappingRelationShipDTOs(List<MappingRelationShipDTO> mappingRelationShipDTOs) {
        this.mappingRelationShipDTOs = mappingRelationShipDTOs;
    }

    /**
     * source dimension -> the members extracted (the selected orgs' and periods').
     */
    public Map<String, Set<String>> getExtractingValues() {
        return extractingValues;
    }
}
