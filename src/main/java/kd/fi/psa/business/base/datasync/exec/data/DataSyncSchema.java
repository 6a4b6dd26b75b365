/*
 * A sync schema (psa_syncdataschema) of a model over one data source: which source field, mapping
 * or constant fills each model dimension (dimensionmapentry) and which source field or condition
 * fills each measure (measuremapentry). Subclasses give the source's inputs and may add dimensions
 * of their own (getXSyncDimensionMap), which take the place of the entry of the same dimension.
 * A mapping relationship (psa_mappingrelationship) lists per model member (targetvalue, its id)
 * the source members it stands for: the source dimension's number and the member's value.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.SelectTypeEnum;
import kd.fi.psa.common.base.util.CalculateCondition;

/**
 * Base for a sync schema over one kind of data source. The transfer list and the condition set are
 * built on first use and then cached per instance, so later edits to the entries are not seen by
 * the same schema object.
 */
public abstract class DataSyncSchema<T extends DataSource> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject dynamic;
    protected final DataSyncModel syncModel;
    private final DataSource dataSource;
    protected RowMeta sourceRowMeta;

    /**
     * Cache filled by the first call of getDataTransfers; every later call returns this same
     * mutable list.
     */
    private List<DataSyncTransfer> dataTransfers;
    private DataSyncCondition dataSyncCondition;

    public DataSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        this.dynamic = schemaDynamic;
        this.syncModel = syncModel;
        this.dataSource = dataSource;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    /**
     * The source is held as a plain DataSource, and the cast to T is left to FAFUtils.cast with no
     * check here.
     */
    public T getDataSource() {
        return FAFUtils.cast(dataSource);
    }

    public DynamicObjectCollection getDimensionMapEntry() {
        return dynamic.getDynamicObjectCollection("dimensionmapentry");
    }

    public DynamicObjectCollection getMeasureMapEntry() {
        return dynamic.getDynamicObjectCollection("measuremapentry");
    }

    public abstract List<List<Input>> getInputs(DataSyncParams params);

    /**
     * The dimensions the source fills itself, by model dimension number (none by default).
     */
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        return Collections.emptyMap();
    }

    /**
     * One transfer per mapped dimension and measure, then the source's own dimensions, then the
     * source fields that conditions read (type "A").
     */
    public List<DataSyncTransfer> getDataTransfers() {
        // The cached list is returned as it is, so a caller that changes it changes what every
        // later caller of this schema sees.
        if (dataTransfers != null) {
            return dataTransfers;
        }
        List<DataSyncTransfer> transfers = new ArrayList<>();
        // Transfers are added in a fixed order: mapped dimensions in entry order, then the
        // source's own dimensions in map order, then measures in entry order, then condition
        // fields.
        Map<String, DataSyncDimension> xDimensions = getXSyncDimensionMap();
        for (DynamicObject entry : getDimensionMapEntry()) {
            DataSyncDimension dimension = new DataSyncDimension(entry.getDynamicObject("dimension"));
            // An entry whose dimension the source fills itself is skipped, so the dimension gets
            // exactly one transfer, the one from the source.
            if (xDimensions.containsKey(dimension.getNumber())) {
                continue;
            }
            String selectType = entry.getString("dimensionselecttype");
            // The entry's source field is kept even for constants and mappings, so getSelectFields
            // still selects it when it is filled in.
            DataSyncTransfer transfer = new DataSyncTransfer(dimension.getNumber(), entry.getString("sourcefield"), selectType, dimension.getDataType());
            if (DimensionSelectTypeEnum.CONSTANT.getCode().equals(selectType)) {
                transfer.setConstant(entry.getString("constantvalue"));
            } else if (DimensionSelectTypeEnum.isMapping(selectType)) {
                // A missing relationship gives an empty map, so every source value of this
                // dimension then maps to null.
                transfer.setMapping(loadValueMapping(entry.getDynamicObject("mappingrelationship")));
            }
            transfers.add(transfer);
        }
        for (DataSyncDimension dimension : xDimensions.values()) {
            transfers.add(new DataSyncTransfer(dimension.getNumber(), dimension.getSourceNumber(), DataSyncTransfer.TYPE_SOURCE, dimension.getDataType()));
        }
        // A linked set keeps each field a condition reads only once, in first-seen order, even
        // when several conditions share it.
        Set<String> conditionFields = new LinkedHashSet<>();
        for (DynamicObject entry : getMeasureMapEntry()) {
            String number = entry.getString("measure.number");
            if (SelectTypeEnum.CONDITION.getCode().equals(entry.getString("selecttype"))) {
                // There is no source field and no constant, so the transfer starts from null and
                // getSelectFields does not select it.
                transfers.add(new DataSyncTransfer(number, null, DimensionSelectTypeEnum.CONSTANT.getCode(), DataType.BigDecimalType));
                // A condition entry with an empty tag has no condition in the map, so it adds no
                // fields.
                CalculateCondition condition = getDataSyncCondition().getConditions().get(number);
                if (condition != null) {
                    conditionFields.addAll(condition.parseProperty());
                }
            } else {
                String sourceField = entry.getString("sourcefield");
                // An empty source field falls back to the measure's own number; for example,
                // measure "amount" with no source field reads source field "amount".
                transfers.add(new DataSyncTransfer(number, StringUtils.isEmpty(sourceField) ? number : sourceField, DataSyncTransfer.TYPE_SOURCE, DataType.BigDecimalType));
            }
        }
        for (String field : conditionFields) {
            // Virtual transfers carry the field under its own name and with no data type.
            transfers.add(new DataSyncTransfer(field, field, DataSyncTransfer.TYPE_VIRTUAL, null));
        }
        dataTransfers = transfers;
        return transfers;
    }

    public List<DataSyncTransfer> getMultiEntryDataTransfers() {
        return Collections.emptyList();
    }

    public DataSyncCondition getDataSyncCondition() {
        // Built lazily and keyed by measure number. Only condition-type entries with a non-empty
        // tag get a condition, parsed against the data source's entity number.
        if (dataSyncCondition == null) {
            DataSyncCondition condition = new DataSyncCondition();
            for (DynamicObject entry : getMeasureMapEntry()) {
                String tag = entry.getString("condition_tag");
                if (SelectTypeEnum.CONDITION.getCode().equals(entry.getString("selecttype")) && StringUtils.isNotEmpty(tag)) {
                    condition.getConditions().put(entry.getString("measure.number"), new CalculateCondition(dataSource.getEntityNumber(), tag));
                }
            }
            dataSyncCondition = condition;
        }
        return dataSyncCondition;
    }

    /**
     * For each of the given model members of the dimension, the source members its mapping
     * relationship names (source dimension number to value); null when the dimension is not
     * filled through a mapping.
     */
    protected List<Map<String, Object>> mappingParams(String fieldNumber, Set<Long> ids) {
        DynamicObject relationship = null;
        // The loop does not stop at the first match, so if two entries map the same dimension, the
        // later entry's relationship is used.
        for (DynamicObject entry : getDimensionMapEntry()) {
            String selectType = entry.getString("dimensionselecttype");
            if (Objects.equals(fieldNumber, entry.getString("dimension.number"))
                    && DimensionSelectTypeEnum.isMapping(selectType)) {
                relationship = entry.getDynamicObject("mappingrelationship");
            }
        }
        if (relationship == null) {
            // Null means the dimension is not filled by a mapping. An empty list instead means it
            // is mapped but none of the ids has rows.
            return null;
        }
        Map<Long, Map<String, Object>> byTarget = new LinkedHashMap<>();
        for (DynamicObject row : loadRelationship(relationship).getDynamicObjectCollection("entryentity")) {
            // Long.valueOf throws NumberFormatException on a target value that is not a whole
            // number. Rows with the same target merge into one map, and a repeated source
            // dimension keeps the later value; for example, (10, org, A) and (10, acct, 6001) give
            // 10 → {org=A, acct=6001}.
            byTarget.computeIfAbsent(Long.valueOf(row.getString("targetvalue")), k -> new LinkedHashMap<>())
                    .put(row.getString("sourcedimnumber"), row.getString("sourcevalue"));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // The result follows the order of ids, but ids without rows are skipped, so its positions
        // need not match the ids one to one.
        for (Long id : ids) {
            Map<String, Object> members = byTarget.get(id);
            if (members != null) {
                result.add(members);
            }
        }
        return result;
    }

    /**
     * Keys are source values and values are target values, both as text; when two rows share a
     * source value, the later row wins. DataSyncTransfer.transfer looks values up here by
     * String.valueOf of the source value.
     */
    private Map<String, Object> loadValueMapping(DynamicObject relationship) {
        Map<String, Object> mapping = new HashMap<>();
        if (relationship != null) {
            for (DynamicObject row : loadRelationship(relationship).getDynamicObjectCollection("entryentity")) {
                mapping.put(row.getString("sourcevalue"), row.getString("targetvalue"));
            }
        }
        return mapping;
    }

    private static DynamicObject loadRelationship(DynamicObject relationship) {
        // The rows are read from the full relationship loaded from cache by its primary key, not
        // from the reference object held on the entry.
        return BusinessDataServiceHelper.loadSingleFromCache(relationship.getPkValue(), "psa_mappingrelationship");
    }

    /**
     * The source fields the transfers read, each once.
     */
    public String getSelectFields() {
        // Fields are kept in order of first appearance and empty names are dropped; for example,
        // two transfers reading "org" plus one reading "amt" give "org,amt".
        Set<String> fields = new LinkedHashSet<>();
        for (DataSyncTransfer transfer : getDataTransfers()) {
            if (StringUtils.isNotEmpty(transfer.getSourceFieldName())) {
                fields.add(transfer.getSourceFieldName());
            }
        }
        return String.join(",", fields);
    }

    public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta) {
        // The detail insert is built by the model, given the data source's entity number.
        return syncModel.buildXSQLBuilderInsertDetail(rowMeta, dataSource.getEntityNumber());
    }

    public List<ComboItem> getSelectTypeComboItems() {
        // The measure select types are offered in a fixed order: measure field first, then
        // condition.
        return Arrays.asList(SelectTypeEnum.MEASUREFIELD.toComboItem(), SelectTypeEnum.CONDITION.toComboItem());
    }

    public List<ComboItem> getDimSelectTypeComboItems() {
        // Source dimension, mapping and constant are offered in that order. The mapping-dimension
        // type that isMapping also accepts is not offered here.
        return Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(),
                DimensionSelectTypeEnum.MAPPING.toComboItem(),
                DimensionSelectTypeEnum.CONSTANT.toComboItem());
    }

    /**
     * The source fields a dimension may be read from, number to name.
     */
    public abstract Map<String, String> matchFields(Object dimensionPkvalue);

    public abstract List<ComboItem> matchMeasureFields();

    public abstract Object matchMeasureField(Object measurePkvalue);

    /**
     * The entity a source field refers to, "" for a field that refers to none.
     */
    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
        // Only a base-data property names a referenced entity; any other kind of property, or a
        // null one, falls through to "".
        if (syncDimension.getSourceProperty() instanceof BasedataProp) {
            return ((BasedataProp) syncDimension.getSourceProperty()).getBaseEntityId();
        }
        return "";
    }
}
