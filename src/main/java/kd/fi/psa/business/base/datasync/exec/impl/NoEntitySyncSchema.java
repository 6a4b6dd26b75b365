/*
 * Resolves dimension and measure choices for schemes fed by an external import rather than an
 * entity. Dimension fields come first from the model's import dimension match for the data source
 * type and fall back to the import system's dimension mapping table. Measure fields are built from
 * the model's import measure links grouped by measure, joining member numbers and names with
 * commas.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum;

/**
 * 对外部导入方案的解析
 */
public abstract class NoEntitySyncSchema<T extends DataSource> extends DataSyncSchema<T> {
    private static final long serialVersionUID = -4041960663665287247L;

    public NoEntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    @Override
    public Map<String, String> matchFields(Object dimensionPkvalue) {
        // A null key skips the model lookup and lists every mapped dimension; a non-null key must
        // be a Long.
        if (dimensionPkvalue == null) {
            return matchFieldsBySystem(null);
        }
        DataSourceTypeEnum typeEnum = getDataSource().getType();
        Map<String, String> importDimension = getSyncModel().getMatchImportDimension(typeEnum, (Long) dimensionPkvalue);
        // An empty model match falls back to the mapping table, filtered to this dimension.
        if (importDimension.isEmpty()) {
            return matchFieldsBySystem(dimensionPkvalue);
        }
        return importDimension;
    }

    private Map<String, String> matchFieldsBySystem(Object dimensionPkvalue) {
        Map<String, Object> importInfo = getSyncModel().getImportInfo();
        Object importSystemId = importInfo.get("importSystemId");
        // The query filters only by the model's analysis system; the import model is matched in
        // memory afterwards.
        QFilter qfilter = new QFilter("analysis_system", "in", getSyncModel().getSystemId());
        ImportSystemSourceTypeEnum importSystemSource = getSyncModel().getImportSystemSource();
        // Without an import system source there is no table to query, so an empty map is returned.
        if (importSystemSource == null) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(importSystemSource.getDimmappingTable(),
            importSystemSource.getSelectFields(), qfilter.toArray());
        // Keeps only rows whose immodel equals the import info's importSystemId.
        List<DynamicObject> collect = collection.stream()
            .filter(dynamicObject1 -> Objects.equals(importSystemId, dynamicObject1.getLong("immodel")))
            .collect(Collectors.toList());
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dynamicObject : collect) {
            long dimension = dynamicObject.getLong("dimension");
            // With a dimension key, rows for other dimensions are skipped; a repeated imdimnumber
            // keeps the last name seen.
            if (dimensionPkvalue != null && !Objects.equals(dimensionPkvalue, dimension)) {
                continue;
            }
            map.put(dynamicObject.getString("imdimnumber"), dynamicObject.getString("imdimname"));
        }
        // A row without imdimnumber would leave a null key, which is dropped here.
        map.remove(null);
        return map;
    }


    @Override
    public List<ComboItem> matchMeasureFields() {
        List<DynamicObject> measureLinkList = getSyncModel().getImportMeasureLinkList();
        // Grouping by the measure value makes one combo item per measure, in HashMap iteration
        // order rather than list order.
        Map<Object, List<DynamicObject>> collect = measureLinkList.stream()
            .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.get("measure")));
        return collect.values().stream().map(this::buildComboItems).collect(Collectors.toList());
    }

    @Override
    public Object matchMeasureField(Object measurePkvalue) {
        List<DynamicObject> measureLinkList = getSyncModel().getImportMeasureLinkList();
        Map<Object, List<DynamicObject>> collect = measureLinkList.stream()
            .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.get("measure")));
        // Returns the joined member numbers of the measure's links, or null when no link refers to
        // it.
        List<DynamicObject> dynamicObjects = collect.get(measurePkvalue);
        if (dynamicObjects != null) {
            ComboItem comboItem = buildComboItems(dynamicObjects);
            return comboItem.getValue();
        }
        return null;
    }

    private ComboItem buildComboItems(List<DynamicObject> dynamicObjects) {
        // Links with members A/Alpha and B/Beta give value "A,B" and caption "Alpha,Beta", in list
        // order.
        String number = dynamicObjects.stream()
            .map(dynamicObject -> dynamicObject.getString("entrymembernumber"))
            .collect(Collectors.joining(","));

        String name = dynamicObjects.stream()
            .map(dynamicObject -> dynamicObject.getString("entrymembername"))
            .collect(Collectors.joining(","));
        return new ComboItem(new LocaleString(name), number);
    }
}
