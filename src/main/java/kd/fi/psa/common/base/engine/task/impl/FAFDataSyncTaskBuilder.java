/*
 * Builds the settings of a sync task from its schema (psa_syncdataschema): the mapping
 * relationships of the dimensions whose value is taken through one, the data-sync settings of an
 * entity source (FAFDataSyncPOJO) and the layout of the detail rows it writes.
 */
package kd.fi.psa.common.base.engine.task.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasource.dynamic.EntityDataSource;
import kd.fi.psa.business.base.datasync.FAFDataSyncPOJO;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;
import kd.fi.psa.business.base.datasync.exec.impl.EntitySyncSchema;
import kd.fi.psa.business.base.datasync.model.MultiClassDimensionInfo;
import kd.fi.psa.business.base.datasync.transformer.DateConversionTransFormer;
import kd.fi.psa.common.base.dto.MappingRelationShipDTO;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.SelectTypeEnum;

public class FAFDataSyncTaskBuilder {

    /**
     * The mapping relationships of the schema's dimensions of select type mapping, each writing
     * the entry's dimension from the source field the entry names (carried in the row under
     * mappingSourceField), or else from the relationship's source dimensions.
     */
    public static List<MappingRelationShipDTO> buildMappingRelationShip(long schemeId) {
        List<MappingRelationShipDTO> list = new ArrayList<>();
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "psa_syncdataschema");
        if (schema == null) {
            return list;
        }
        for (DynamicObject entry : schema.getDynamicObjectCollection("dimensionmapentry")) {
            DynamicObject relationShip = entry.getDynamicObject("mappingrelationship");
            if (!DimensionSelectTypeEnum.isMapping(entry.getString("dimensionselecttype")) || relationShip == null) {
                continue;
            }
            MappingRelationShipDTO dto = new MappingRelationShipDTO();
            dto.setTargetField(entry.getString("dimension.number"));
            if (StringUtils.isNotEmpty(entry.getString("sourcefield"))) {
                dto.getSourceFields().add(mappingSourceField(dto.getTargetField()));
            } else {
                for (DynamicObject sourceDim : relationShip.getDynamicObjectCollection("sourcedim")) {
                    dto.getSourceFields().add(sourceDim.getString("fbasedataid.number"));
                }
            }
            for (DynamicObject row : relationShip.getDynamicObjectCollection("entryentity")) {
                dto.getValueMap().put(row.getString("sourcevalue"), row.getString("targetvalue"));
            }
            list.add(dto);
        }
        return list;
    }

    /**
     * The data-sync settings of an entity schema: its transfers (model field -> source field),
     * the conditions of its condition measures, the constants of its constant dimensions, its flex
     * dimensions, the multi-class dimensions (read from their own copy of the item-class field) and,
     * where the schema reads measures both of the bill and of its entries, the measures by level
     * (1 the bill's, 2 an entry's). A period dimension read from a date of the
     * source is turned into the period that holds the date.
     */
    public static FAFDataSyncPOJO buildDataSyncPOJO(EntitySyncSchema schema, DataSyncParams params) {
        Map<String, String> fieldMappings = new LinkedHashMap<>();
        for (DataSyncTransfer transfer : schema.getDataTransfers()) {
            String type = transfer.getTransferType();
            if (StringUtils.isNotEmpty(transfer.getSourceFieldName()) && DataSyncTransfer.TYPE_SOURCE.equals(type)) {
                fieldMappings.put(transfer.getFieldName(), transfer.getSourceFieldName());
            }
        }
        Map<String, String> conditionMap = new LinkedHashMap<>();
        Map<Integer, Set<String>> levelMeasureMap = new HashMap<>();
        for (DynamicObject entry : schema.getMeasureMapEntry()) {
            String measure = entry.getString("measure.number");
            if (SelectTypeEnum.CONDITION.getCode().equals(entry.getString("selecttype"))) {
                if (StringUtils.isNotEmpty(entry.getString("condition_tag"))) {
                    conditionMap.put(measure, entry.getString("condition_tag"));
                }
                continue;
            }
            String source = fieldMappings.get(measure);
            if (source != null) {
                levelMeasureMap.computeIfAbsent(source.contains(".") ? 2 : 1, k -> new HashSet<>()).add(source);
            }
        }
        Map<String, Object> defaultValueMap = new LinkedHashMap<>();
        for (DynamicObject entry : schema.getDimensionMapEntry()) {
            String selectType = entry.getString("dimensionselecttype");
            if (DimensionSelectTypeEnum.CONSTANT.getCode().equals(selectType)) {
                defaultValueMap.put(entry.getString("dimension.number"), entry.get("constantvalue"));
            } else if (DimensionSelectTypeEnum.isMapping(selectType) && StringUtils.isNotEmpty(entry.getString("sourcefield"))) {
                fieldMappings.put(mappingSourceField(entry.getString("dimension.number")), entry.getString("sourcefield"));
            }
        }
        for (MultiClassDimensionInfo info : schema.getMultiClassDimensions()) {
            fieldMappings.put(info.getTargetField(), multiClassField(info.getTargetField()));
        }
        EntityDataSource dataSource = schema.getDataSource();
        String entryNumber = null;
        for (String source : fieldMappings.values()) {
            if (source.contains(".")) {
                entryNumber = source.substring(0, source.indexOf('.')) + ".id";
            }
        }
        FAFDataSyncPOJO pojo = new FAFDataSyncPOJO(fieldMappings, conditionMap, defaultValueMap,
                dataSource.getEntityNumber(), new LinkedHashSet<>(schema.getFlexDataSyncDimensionMap().keySet()),
                entryNumber, new HashSet<>(), (Long) schema.getDynamic().getPkValue(), levelMeasureMap);
        String periodField = schema.getSyncModel().getPeriodNumber();
        String periodSource = fieldMappings.get(periodField);
        IDataEntityProperty property = dataSource.getFieldType(periodSource);
        if (property != null && Date.class.isAssignableFrom(property.getPropertyType()) && !params.getPeriodIdSet().isEmpty()) {
            DateConversionTransFormer transFormer = new DateConversionTransFormer(periodField, periodSource);
            for (DynamicObject period : QueryServiceHelper.query(params.getPeriodEntityName(), "id, begindate, enddate",
                    new QFilter("id", "in", params.getPeriodIdSet()).toArray())) {
                transFormer.addPeriod(period.getLong("id"), period.getDate("begindate"), period.getDate("enddate"));
            }
            pojo.setDateConversionFiled(periodField);
            pojo.setDateTransFormer(transFormer);
        }
        return pojo;
    }

    /**
     * The layout of the detail rows of a model: id, the source bill's id, the model's dimensions
     * and measures, then the virtual fields (text).
     */
    public static RowMeta buildDetailRowMeta(DynamicObject model, EntitySyncSchema schema) {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("sourcebillid", DataType.LongType));
        fields.addAll(buildModelFields(model));
        for (String virtual : getVirtualFields(schema)) {
            fields.add(new Field(virtual, DataType.StringType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * The model's dimensions (of their dimension's type) and its measures (BigDecimal).
     */
    public static List<Field> buildModelFields(DynamicObject model) {
        List<Field> fields = new ArrayList<>();
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            fields.add(new Field(dimension.getString("number"), new Dimension(dimension).getDataType()));
        }
        for (DynamicObject row : model.getDynamicObjectCollection("measure_entry")) {
            fields.add(new Field(row.getDynamicObject("measure").getString("number"), DataType.BigDecimalType));
        }
        return fields;
    }

    /**
     * The field of a source row that carries the value of a multi-class dimension: the item-class
     * field's value where its type is the dimension's entity.
     */
    public static String multiClassField(String dimension) {
        return "_cls_" + dimension;
    }

    /**
     * The field of a detail row that carries the source value of a dimension taken through a
     * mapping relationship, until the relationship has written the dimension.
     */
    public static String mappingSourceField(String dimension) {
        return "_mapsrc_" + dimension;
    }

    /**
     * The fields a detail row carries only for the mappings: the source values of the dimensions
     * taken through a mapping relationship.
     */
    public static List<String> getVirtualFields(EntitySyncSchema schema) {
        List<String> fields = new ArrayList<>();
        for (DynamicObject entry : schema.getDimensionMapEntry()) {
            if (DimensionSelectTypeEnum.isMapping(entry.getString("dimensionselecttype"))
                    && StringUtils.isNotEmpty(entry.getString("sourcefield"))) {
                fields.add(mappingSourceField(entry.getString("dimension.number")));
            }
        }
        return fields;
    }
}
