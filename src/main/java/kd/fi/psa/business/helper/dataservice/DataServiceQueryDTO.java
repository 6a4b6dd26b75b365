/*
 * The query a data service (psa_dataservice) describes. Its data source is an analysis model ("0",
 * rows of the model's table view), an index ("1", computed) or an index model ("2", rows of the
 * index model's table view). Each row of entry_field is a column: its field number, caption, value
 * type, aggregate ("0" sum, "1" avg, "2" max, "3" min, empty none), whether it groups the rows and
 * its sort order ("asc"/"desc"). Each row of entry_filter limits a dimension: "0" to the listed
 * value ids, "1" to the dates between the parameters startdate and enddate, "A" to the value of the
 * parameter named by valueids_tag (an id, a JSON list of ids, or a collection of ids).
 */
package kd.fi.psa.business.helper.dataservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

/**
 * Turns one data service record into the parts of a query: the source and its entity, the columns
 * with their captions, types, grouping, aggregates and sort, and a filter.
 * buildDataServiceQueryDTO reads the source and column rows at once but only keeps the filter
 * rows. initQFilter must then be called with the run's parameters, since getqFilter returns null
 * until it has run. The getters hand out the object's own lists and maps, so a caller's changes to
 * them show here.
 */
public class DataServiceQueryDTO {
    private String dataSource;
    /**
     * Stays null for an index source ("1"), which has no table view to read rows from.
     */
    private String entityNumber;
    /**
     * Holds the analysis model id for "0", the index id for "1" and the index model id otherwise.
     */
    private Long modelOrIndexId;
    private String orderBys;
    private QFilter qFilter;
    private final List<String> fieldNumberList = new ArrayList<>();
    private final List<String> groupByFieldList = new ArrayList<>();
    /**
     * Holds the grouping and the aggregated columns together, in entry_field order, each column at
     * most once.
     */
    private final List<String> groupAndAggregateFieldList = new ArrayList<>();
    private final Set<String> fieldEntityIdSet = new LinkedHashSet<>();
    private final Map<String, String> aggregateMap = new LinkedHashMap<>();
    /**
     * Holds only columns whose fieldtype DataServiceTypeEnum recognises; fieldTypeMap keeps the
     * raw text of every column.
     */
    private final Map<String, DataServiceTypeEnum> changeFieldTypeMap = new LinkedHashMap<>();
    private final Map<String, String> fieldNameMap = new LinkedHashMap<>();
    private final Map<String, String> fieldTypeMap = new LinkedHashMap<>();
    private final List<DynamicObject> filterEntries = new ArrayList<>();
    private Map<String, Object> mixParams;

    /**
     * The query of the data service, or null when there is no data service or it names no source.
     */
    public static DataServiceQueryDTO buildDataServiceQueryDTO(DynamicObject dataService) {
        if (dataService == null || StringUtils.isEmpty(dataService.getString("datasource"))) {
            return null;
        }
        DataServiceQueryDTO dto = new DataServiceQueryDTO();
        dto.dataSource = dataService.getString("datasource");
        switch (dto.dataSource) {
            case "0":
                DynamicObject model = dataService.getDynamicObject("analysismodel");
                dto.modelOrIndexId = model.getLong("id");
                dto.entityNumber = ModelBusinessDynamic.create(model).getTableNumberView();
                break;
            case "1":
                dto.modelOrIndexId = dataService.getDynamicObject("fasindex").getLong("id");
                break;
            // Any source other than "0" and "1", not only "2", is read as an index model.
            default:
                DynamicObject indexModel = dataService.getDynamicObject("indexmodel");
                dto.modelOrIndexId = indexModel.getLong("id");
                dto.entityNumber = indexModel.getString("tablenumberview");
        }
        List<String> orders = new ArrayList<>();
        for (DynamicObject field : dataService.getDynamicObjectCollection("entry_field")) {
            String number = field.getString("fieldnumber");
            // A row without a field number is left out of every list and map, and so is its sort.
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            dto.fieldNumberList.add(number);
            dto.fieldNameMap.put(number, field.getString("fieldname"));
            dto.fieldTypeMap.put(number, field.getString("fieldtype"));
            DataServiceTypeEnum type = DataServiceTypeEnum.getEnum(field.getString("fieldtype"));
            if (type != null) {
                dto.changeFieldTypeMap.put(number, type);
            }
            String aggregate = field.getString("aggregate");
            // Grouping wins: a grouped column's aggregate is ignored, so it never lands in
            // aggregateMap.
            if (field.getBoolean("isgroup")) {
                dto.groupByFieldList.add(number);
                dto.groupAndAggregateFieldList.add(number);
            } else if (StringUtils.isNotEmpty(aggregate)) {
                dto.aggregateMap.put(number, aggregate);
                dto.groupAndAggregateFieldList.add(number);
            }
            String sort = field.getString("sort");
            if (StringUtils.isNotEmpty(sort)) {
                orders.add(number + " " + sort);
            }
        }
        // For example, sort rows "amount desc" then "org asc" give "amount desc,org asc"; with no
        // sorted column this stays null.
        dto.orderBys = orders.isEmpty() ? null : String.join(",", orders);
        dto.filterEntries.addAll(dataService.getDynamicObjectCollection("entry_filter"));
        return dto;
    }

    /**
     * Builds the filter of the query from the data service's filter rows and the given parameters.
     */
    public void initQFilter(Map<String, Object> paramMap) {
        // Ids are never 0, so this base condition matches every row and gives the later conditions
        // something to join onto even when there are no filter rows.
        QFilter filter = new QFilter("id", "!=", 0L);
        for (DynamicObject entry : filterEntries) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            // A filter row with no dimension has no field to filter on and is skipped.
            if (dimension == null) {
                continue;
            }
            String field = dimension.getString("number");
            String compareType = entry.getString("comparetype");
            String tag = entry.getString("valueids_tag");
            if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                Object[] ids = DataServiceQueryHelper.parseFEvalueIds(entry);
                // An empty id list adds no condition, so the dimension is left unrestricted
                // instead of matching nothing.
                if (ids.length > 0) {
                    filter.and(new QFilter(field, "in", toIds(ids)));
                }
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
                Object start = paramMap.get("startdate");
                Object end = paramMap.get("enddate");
                // Each bound applies only when its parameter is a Date. With only enddate given,
                // just the upper bound is set.
                if (start instanceof Date) {
                    filter.and(new QFilter(field, ">=", start));
                }
                if (end instanceof Date) {
                    filter.and(new QFilter(field, "<=", end));
                }
            } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType) && StringUtils.isNotEmpty(tag)) {
                Object value = paramMap.get(tag);
                // A collection is used as it is; text starting with "[" such as "[1,2]" becomes a
                // list of Longs. Any other non-empty text must be one whole number, since it goes
                // through Long.valueOf.
                if (value instanceof Collection) {
                    filter.and(new QFilter(field, "in", value));
                } else if (value != null && value.toString().trim().startsWith("[")) {
                    filter.and(new QFilter(field, "in", SerializationUtils.fromJsonStringToList(value.toString(), Long.class)));
                } else if (value != null && StringUtils.isNotEmpty(value.toString())) {
                    filter.and(new QFilter(field, "=", Long.valueOf(value.toString())));
                }
            }
        }
        // Each call builds the filter anew from the filter rows, replacing the one from an earlier
        // call.
        this.qFilter = filter;
    }

    private static List<Object> toIds(Object[] values) {
        List<Object> ids = new ArrayList<>(values.length);
        for (Object value : values) {
            String text = value.toString().trim();
            // Numeric text becomes a Long and anything else stays text: " 12 " gives 12L, "-3"
            // gives -3L and "a1" stays "a1".
            ids.add(text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text);
        }
        return ids;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getModelOrIndexId() {
        return modelOrIndexId;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public List<String> getFieldNumberList() {
        return fieldNumberList;
    }

    public List<String> getGroupByFieldList() {
        return groupByFieldList;
    }

    public List<String> getGroupAndAggregateFieldList() {
        return groupAndAggregateFieldList;
    }

    public Collection<String> getFieldEntityIdSet() {
        return fieldEntityIdSet;
    }

    public Map<String, String> getAggregateMap() {
        return aggregateMap;
    }

    public Map<String, DataServiceTypeEnum> getChangeFieldTypeMap() {
        return changeFieldTypeMap;
    }

    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    public Map<String, String> getFieldTypeMap() {
        return fieldTypeMap;
    }

    /**
     * The mixed parameters are only stored here, for whoever runs the query; nothing in this class
     * reads them.
     */
    public Map<String, Object> getMixParams() {
        return mixParams;
    }

    public void setMixParams(Map<String, Object> mixParams) {
        this.mixParams = mixParams;
    }
}
