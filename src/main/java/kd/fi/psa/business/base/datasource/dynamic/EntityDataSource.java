/*
 * Exposes a data source backed by a platform entity: its metadata, its stored filter as QFilters,
 * and its flexible fields. Entity metadata, the flex field map and the comassist map are cached
 * per instance after first use, while flex property rows are queried on every call. getFlexField
 * ties these together by matching a dimension field name to a flex field and then to one of that
 * flex field's configured properties.
 */
package kd.fi.psa.business.base.datasource.dynamic;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.common.FAFUtils;

public class EntityDataSource extends DataSource {

    private static final long serialVersionUID = 1L;

    private MainEntityType entityType;
    /**
     * Maps the path key of each FlexProp on the entity to that property; filled once by
     * getFlexFieldSourceMap.
     */
    private Map<String, FlexProp> flexMap;

    public EntityDataSource(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public List<QFilter> getQFilters() {
        ArrayList<QFilter> list = new ArrayList<>();
        String conditionJson = this.getDynamic().getString("entityfilter_tag");
        // A missing filter yields an empty list that can still be modified.
        if (StringUtils.isEmpty(conditionJson)) {
            return list;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        // The filter condition is resolved against the metadata of the entity named in
        // entity_number_id.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
        filterBuilder.buildFilter(false);
        QFilter qFilter = filterBuilder.getQFilter();
        // When the builder produces no QFilter, the list stays empty.
        if (qFilter != null)
            list.add(qFilter);
        return list;
    }


    @Override
    public String getEntityNumber() {
        return this.getDynamic().getString("entity_number_id");
    }

    public MainEntityType getMainEntityType() {
        String entityNumber = this.getEntityNumber();
        // Nothing is cached when the entity number is empty, so such calls keep returning null.
        if(this.entityType == null && StringUtils.isNotEmpty(entityNumber)){
            this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return this.entityType;
    }

    public IDataEntityProperty getFieldType(String sourceNumber) {
        if (sourceNumber == null)
            return null;
        // Only the last dotted segment is looked up; for example, entry.amount looks up amount
        // among all entity fields. A null input or a missing entity type gives null.
        String[] split = sourceNumber.split("\\.");
        MainEntityType mainEntityType = this.getMainEntityType();
        if (mainEntityType != null && split.length > 0) {
            return mainEntityType.getAllFields().get(split[split.length - 1]);
        }
        return null;
    }

    public Map<String, FlexProp> getFlexFieldSourceMap(){
        if(flexMap == null){
            this.flexMap = new HashMap<>();

            String entityNumber = this.getEntityNumber();

            // With no entity number, the empty map is cached and returned from then on.
            if (StringUtils.isNotEmpty(entityNumber)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                Collection<IDataEntityProperty> properties = dataEntityType.getAllFields().values();

                AbstractMap.SimpleEntry<String, String> path;

                for (IDataEntityProperty property : properties) {
                    if (property instanceof FlexProp) {
                        FlexProp prop = (FlexProp) property;
                        path = FAFUtils.getPathPropertyName(property);
                        this.flexMap.put(path.getKey(), prop);
                    }
                }
            }
        }
        return flexMap;
    }


    public Map<String, FlexSourceField> getFlexPropertyMap(FlexProp flexProp) {
        Map<String, FlexSourceField> map = new HashMap<>();
        //辅助项配置分录
        long flexid = flexProp.getFlexTypeId();//辅助项ID
        // Each bos_flex_property row for this flex type becomes one FlexSourceField keyed by its
        // flexfield, and a repeated flexfield keeps the last row. The query runs on every call.
        try (DataSet dataSet = ORM.create().queryDataSet("psa.datasource.flex_property", "bos_flex_property", "flexid,number,name,flexfield,valuetype,valuesource,assistanttype,manuallydatatype", new QFilter("flexid", "=", flexid).toArray())) {
            for (Row row : dataSet) {
                FlexSourceField field = new FlexSourceField(flexProp);
                field.setNumber(row.getString("number"));
                field.setName(row.getString("name"));
                field.setFlexfield(row.getString("flexfield"));
                field.setValuetype(row.getString("valuetype"));
                field.setValuesource(row.getString("valuesource"));
                field.setAssistanttype(row.getLong("assistanttype"));
                field.setDatatype(row.getString("manuallydatatype"));
                map.put(field.getFlexfield(), field);
            }
        }
        return map;
    }


    public Map<String, FlexSourceField> getFlexField(String dimensionfield) {
        if (StringUtils.isEmpty(dimensionfield)) {
           return Collections.emptyMap();
        }

        Map<String, FlexSourceField> map = new HashMap<>(1);
        Map<String, FlexProp> flexMap = getFlexFieldSourceMap();

        Set<Map.Entry<String, FlexProp>> entries = flexMap.entrySet();

        FlexProp flexProp;

        FlexSourceField field;

        for (Map.Entry<String, FlexProp> entry : entries) {

            String flexKey = entry.getKey();

            // A dimension field matches when it starts with the flex key followed by _f. For
            // example, key abc and field abc_f0002 give the property key f0002, because the
            // substring drops both the key and the underscore.
            if (dimensionfield.startsWith(flexKey + "_f")) {

                String dimensionKey = dimensionfield.substring(flexKey.length() + 1);

                flexProp = flexMap.get(flexKey);

                Map<String, FlexSourceField> flexPropertyMap = getFlexPropertyMap(flexProp);

                field = flexPropertyMap.get(dimensionKey);

                // Flex fields whose property map lacks that key are left out, so the result can be
                // empty.
                if (field != null) {
                    map.put(flexKey, field);
                }
            }
        }
        return map;
    }

    private Map<String, DynamicObject> comassistMap;

    public Map<String, DynamicObject> getComassist( DynamicObject dimensionDyn){
        // The map is built once per instance from the first record passed; later calls return the
        // same map whatever record they pass.
        if(comassistMap == null) {
            this.comassistMap = new LinkedHashMap<>();
            try {
                // Only dimensions whose typefield is accounttable are read. The first and second
                // comassistentry rows of the referenced bd_accounttable go under comassist1 and
                // comassist2, in that order.
                if (Objects.equals("accounttable", dimensionDyn.getString("typefield"))) {
                    DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(dimensionDyn.get("group_id"), "bd_accounttable");
                    DynamicObjectCollection collection = accountDyn.getDynamicObjectCollection("comassistentry");
                    if (!collection.isEmpty()) {
                        this.comassistMap.put("comassist1",collection.get(0));
                    }
                    if (collection.size() > 1) {
                        this.comassistMap.put("comassist2",collection.get(1));
                    }
                }
            }catch (Exception ex){
                // Any failure during loading is logged, and the map keeps whatever entries were
                // already added. Callers therefore get an empty or partial map instead of an
                // exception.
                logger.info("parse comassist dimension erro.",ex);
            }
        }
        return this.comassistMap;
    }

}
