/*
 * A sync schema over an entity data source (vouchers, business vouchers, temporary tables, and the
 * balance sources built on it). Its input is one ORM query of the source entity for the requested
 * orgs and periods, with the data source's own filter. A dimension read from a flex field of the source is
 * queried through the flex key and filled by joining the flex values (getFlexDataSyncDimensionMap).
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasource.dynamic.EntityDataSource;
import kd.fi.psa.business.base.datasource.dynamic.FlexSourceField;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;
import kd.fi.psa.business.base.datasync.model.MultiClassDimensionInfo;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.TimeTypeEnum;

public class EntitySyncSchema extends DataSyncSchema<EntityDataSource> {
    private static final long serialVersionUID = 1L;

    private Map<String, DataSyncDimension> flexDimensionMap;

    public EntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        List<QFilter> filters = getDataSource().getQFilters();
        filters.add(new QFilter(getSourceOrgNumber(), "in", params.getOrgIdSet()));
        QFilter periodFilter = getPeriodFilter(params);
        if (periodFilter != null) {
            filters.add(periodFilter);
        }
        OrmInput input = new OrmInput("faf-sync-data-entity-input", getDataSource().getEntityNumber(),
                getSelectFields() + ",id" + getEntryIdFields() + getItemClassTypeFields(), filters.toArray(new QFilter[0]));
        return Collections.singletonList(Collections.singletonList(input));
    }

    /**
     * The source rows of the run's periods (or dates): by the source field the model's period is
     * read from, a date within the periods (or the run's dates), else one of the periods. None
     * when no source field is mapped to the period.
     */
    private QFilter getPeriodFilter(DataSyncParams params) {
        String periodSource = null;
        for (DynamicObject entry : getDimensionMapEntry()) {
            if (Objects.equals(syncModel.getPeriodNumber(), entry.getString("dimension.number"))) {
                periodSource = entry.getString("sourcefield");
            }
        }
        if (StringUtils.isEmpty(periodSource)) {
            return null;
        }
        IDataEntityProperty property = getDataSource().getFieldType(periodSource);
        if (property == null || !Date.class.isAssignableFrom(property.getPropertyType())) {
            return new QFilter(periodSource, "in", params.getPeriodIdSet());
        }
        Date start = params.getStartDate();
        Date end = params.getEndDate();
        if (TimeTypeEnum.PERIOD.getCode().equals(params.getTimeType())) {
            start = null;
            end = null;
            for (DynamicObject period : QueryServiceHelper.query(params.getPeriodEntityName(), "begindate, enddate",
                    new QFilter("id", "in", params.getPeriodIdSet()).toArray())) {
                start = start == null || period.getDate("begindate").before(start) ? period.getDate("begindate") : start;
                end = end == null || period.getDate("enddate").after(end) ? period.getDate("enddate") : end;
            }
            if (start == null) {
                return QFilter.of("1=0");
            }
            // the last period's end date holds its whole day
            end = new Date(end.getTime() + 24L * 3600 * 1000 - 1);
        }
        return new QFilter(periodSource, ">=", start).and(periodSource, "<=", end);
    }

    /**
     * The dimensions read from a field that refers to records of several entities (an item-class
     * field): each takes the field's value only where the field's type names the dimension's own
     * entity. The type is read under the alias "_clstype_" + dimension.
     */
    public List<MultiClassDimensionInfo> getMultiClassDimensions() {
        List<MultiClassDimensionInfo> infos = new ArrayList<>();
        for (DynamicObject entry : getDimensionMapEntry()) {
            String sourceField = entry.getString("sourcefield");
            IDataEntityProperty property = getDataSource().getFieldType(sourceField);
            if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(entry.getString("dimensionselecttype"))
                    && property instanceof ItemClassProp) {
                String dimension = entry.getString("dimension.number");
                String typeField = sourceField.substring(0, sourceField.lastIndexOf('.') + 1) + ((ItemClassProp) property).getTypePropName();
                infos.add(new MultiClassDimensionInfo(dimension, entry.getString("dimension.dimensionsource_id"),
                        "_clstype_" + dimension, typeField, getDataSource().getEntityNumber(), false));
            }
        }
        return infos;
    }

    private String getItemClassTypeFields() {
        StringBuilder fields = new StringBuilder();
        for (MultiClassDimensionInfo info : getMultiClassDimensions()) {
            fields.append(',').append(info.getSelectTypeField());
        }
        return fields.toString();
    }

    /**
     * The ids of the entries whose fields are read (",entry.id" each), so that the rows of one
     * entry can be told apart.
     */
    private String getEntryIdFields() {
        Set<String> entries = new LinkedHashSet<>();
        for (String field : getSelectFields().split(",")) {
            if (field.contains(".") && getDataSource().getMainEntityType().getProperties().get(field.substring(0, field.indexOf('.'))) instanceof EntryProp) {
                entries.add("," + field.substring(0, field.indexOf('.')) + ".id");
            }
        }
        return String.join("", entries);
    }

    /**
     * Flex-field sources are queried through their flex key; the join adds the field itself.
     */
    @Override
    public String getSelectFields() {
        Set<String> fields = new LinkedHashSet<>();
        Map<String, String> flexSources = new LinkedHashMap<>();
        for (DataSyncDimension dimension : getFlexDataSyncDimensionMap().values()) {
            flexSources.put(dimension.getFlexFieldJoinInfo().getLinkFields().keySet().iterator().next(), dimension.getSourceNumber());
        }
        for (DataSyncTransfer transfer : getDataTransfers()) {
            String field = transfer.getSourceFieldName();
            if (StringUtils.isNotEmpty(field)) {
                fields.add(flexSources.getOrDefault(field, field));
            }
        }
        return String.join(",", fields);
    }

    /**
     * The dimensions read from a flex field of the source, by model dimension number.
     */
    public Map<String, DataSyncDimension> getFlexDataSyncDimensionMap() {
        if (flexDimensionMap == null) {
            Map<String, DataSyncDimension> map = new LinkedHashMap<>();
            for (DynamicObject entry : getDimensionMapEntry()) {
                String sourceField = entry.getString("sourcefield");
                if (!DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(entry.getString("dimensionselecttype"))
                        || StringUtils.isEmpty(sourceField)) {
                    continue;
                }
                for (Map.Entry<String, FlexSourceField> flex : getDataSource().getFlexField(sourceField).entrySet()) {
                    DataSyncDimension dimension = new DataSyncDimension(entry.getDynamicObject("dimension"));
                    dimension.setSourceNumber(flex.getKey());
                    dimension.setFlexField(flex.getValue(), sourceField);
                    map.put(dimension.getNumber(), dimension);
                }
            }
            flexDimensionMap = map;
        }
        return flexDimensionMap;
    }

    /**
     * The source's own dimension rows; an entity source has none.
     */
    public Input getDimInput(DataSyncParams params) {
        return null;
    }

    public Set<String> getDimFlexFields() {
        return Collections.emptySet();
    }

    /**
     * Whether the schema reads a bill's own measures together with fields of its entries, so that
     * the bill's measures repeat on each entry's row.
     */
    public boolean isConfigMultiEntry() {
        return !getMultiEntryDataTransfers().isEmpty()
                && getDataTransfers().stream().anyMatch(t -> t.getSourceFieldName() != null && t.getSourceFieldName().contains("."));
    }

    /**
     * The transfers of the measures read from the bill itself (not from an entry).
     */
    @Override
    public List<DataSyncTransfer> getMultiEntryDataTransfers() {
        Set<String> measures = new LinkedHashSet<>();
        for (DynamicObject entry : getMeasureMapEntry()) {
            measures.add(entry.getString("measure.number"));
        }
        List<DataSyncTransfer> transfers = new ArrayList<>();
        for (DataSyncTransfer transfer : getDataTransfers()) {
            if (measures.contains(transfer.getFieldName()) && DataSyncTransfer.TYPE_SOURCE.equals(transfer.getTransferType())
                    && !transfer.getSourceFieldName().contains(".")) {
                transfers.add(transfer);
            }
        }
        return transfers;
    }

    /**
     * The source fields the measures are read from.
     */
    public Set<String> getSourceMeasures() {
        Set<String> measures = new LinkedHashSet<>();
        Set<String> measureNumbers = new LinkedHashSet<>();
        for (DynamicObject entry : getMeasureMapEntry()) {
            measureNumbers.add(entry.getString("measure.number"));
        }
        for (DataSyncTransfer transfer : getDataTransfers()) {
            if (measureNumbers.contains(transfer.getFieldName()) && StringUtils.isNotEmpty(transfer.getSourceFieldName())) {
                measures.add(transfer.getSourceFieldName());
            }
        }
        return measures;
    }

    /**
     * The source field the model's org is read from ("org" when none is mapped).
     */
    public String getSourceOrgNumber() {
        String orgNumber = syncModel.getOrgNumber();
        for (DynamicObject entry : getDimensionMapEntry()) {
            if (Objects.equals(orgNumber, entry.getString("dimension.number")) && StringUtils.isNotEmpty(entry.getString("sourcefield"))) {
                return entry.getString("sourcefield");
            }
        }
        return "org";
    }

    /**
     * The source fields that refer to the dimension's own entity, field name to display name.
     */
    @Override
    public Map<String, String> matchFields(Object dimensionPkvalue) {
        Map<String, String> fields = new LinkedHashMap<>();
        DynamicObject dimensionDyn = null;
        for (DynamicObject entry : getDimensionMapEntry()) {
            if (Objects.equals(dimensionPkvalue, entry.getDynamicObject("dimension").getPkValue())) {
                dimensionDyn = entry.getDynamicObject("dimension");
            }
        }
        if (dimensionDyn == null || getDataSource().getMainEntityType() == null) {
            return fields;
        }
        String refEntity = dimensionDyn.getString("dimensionsource.number");
        for (IDataEntityProperty property : getDataSource().getMainEntityType().getAllFields().values()) {
            DataSyncDimension dimension = new DataSyncDimension(dimensionDyn);
            dimension.setSourceProperty(property);
            if (Objects.equals(StringUtils.isEmpty(refEntity) ? "" : refEntity, getSourceRefFieldEntityname(dimension))) {
                fields.put(property.getName(), String.valueOf(property.getDisplayName()));
            }
        }
        return fields;
    }

    /**
     * The numeric source fields a measure may be read from.
     */
    @Override
    public List<ComboItem> matchMeasureFields() {
        List<ComboItem> items = new ArrayList<>();
        if (getDataSource().getMainEntityType() == null) {
            return items;
        }
        for (IDataEntityProperty property : getDataSource().getMainEntityType().getAllFields().values()) {
            Class<?> type = property.getPropertyType();
            if (type != null && (Number.class.isAssignableFrom(type) || BigDecimal.class == type)) {
                items.add(new ComboItem(new LocaleString(String.valueOf(property.getDisplayName())), property.getName()));
            }
        }
        return items;
    }

    /**
     * The source field configured for the measure, null when it has none.
     */
    @Override
    public Object matchMeasureField(Object measurePkvalue) {
        for (DynamicObject entry : getMeasureMapEntry()) {
            if (Objects.equals(measurePkvalue, entry.getDynamicObject("measure").getPkValue())) {
                return entry.getString("sourcefield");
            }
        }
        return null;
    }
}
