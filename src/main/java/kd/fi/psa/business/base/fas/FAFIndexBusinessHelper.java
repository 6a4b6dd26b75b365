/*
 * Static helpers used when an analysis index is queried. They cover an index's dimensions (shared
 * dimensions, ids, source entity, filters, enum labels), the conversion of string parameters to
 * key types, index ids resolved from numbers, and the building of a calculated FAFIndex from
 * report parameters.
 */
package kd.fi.psa.business.base.fas;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;
import kd.fi.psa.common.base.mservice.ModelCommonServiceHelper;

public class FAFIndexBusinessHelper {

    // --------------  model维度相关 ------------------

    public static List<DynamicObject> loadAllDimensions(Object... pkValues) {
        // The result is the intersection of the dimensions of all given indexes, in the order of
        // the first one. It is built by calling retainAll on the first index's list. With no
        // arguments the method returns null, not an empty list.
        List<DynamicObject> list = null;
        for (Object obj : pkValues) {
            FAFIndex root = FAFIndexDynamicObject.create(obj).getRoot();
            if (list == null) {
                list = root.getDimensions();
            } else {
                list.retainAll(root.getDimensions());
            }
        }
        return list;
    }

    public static List<Object> loadAllDimensionIds(Object pkId) {
        FAFIndex root = FAFIndexDynamicObject.create(pkId).getRoot();
        return root.getDimensions().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }


    public static String getEntityNumber(DynamicObject dyModel) {
        if (dyModel != null) {
            // A null model gives null instead of a table number.
            return ModelCommonServiceHelper.getTableNumber(dyModel);
        }
        return null;
    }

    public static String getBasedataByDimension(DynamicObject dimension) {
        // Database dimensions name their source entity in dimensionsource_id, and assistant-data
        // dimensions always use the assistant-data detail entity. Any other type gives null.
        String dimensiontype = dimension.getString("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            return dimension.getString("dimensionsource_id");
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            return "bos_assistantdata_detail";
        }
        return null;
    }

    public static Map<String, Map<Object, String>>
    getEnumDimMap(Map<Object, DynamicObject>  dimensionMap) {
        // Keeps only enum-type dimensions. For each, it maps the dimension number to a
        // value-to-title map taken from its enum entries. Collectors.toMap throws if two entries
        // share a value or if a title is null.
        List<DynamicObject> enumDimList = dimensionMap.values().stream()
                .filter(dy -> FAFDimensionTypeEnum.DENUMS.eqScene(dy.getString("dimensiontype")))
                .collect(Collectors.toList());
        Map<String, Map<Object, String>> result = new HashMap<>(enumDimList.size());
        for (DynamicObject enumDimDy : enumDimList) {
            DynamicObjectCollection enumValueCol = enumDimDy.getDynamicObjectCollection("entryentityenums");
            Map<Object, String> collect = enumValueCol.stream().
                    collect(Collectors.toMap(row -> row.get("value"), row -> row.getString("title")));
            result.put(enumDimDy.getString("number"), collect);
        }
        return result;
    }


    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        return ModelBusinessServiceHelper.getQFilterByDimension(dimension);
    }

    // 参数转换,日期类型的默认传入的是String
    public static Object covertTypeTo(String name, Class<?> primaryKeyType, Object o) {
        if ( primaryKeyType == Long.class ) {
            if (o instanceof Long) {
                return o;
            }
            try {
                return Long.parseLong(String.valueOf(o));
            } catch (Exception ex) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数“%s”入参类型错误。", "FAFIndexBusinessHelper_2", "fi-psa-business", new Object[0]), name));
            }
        } else if ( primaryKeyType == Date.class ) {
            return FAFDateRange.toDate(String.valueOf(o));
        }
        return  String.valueOf(o);
    }

    public static List<Long> getOrderedIndexIdsByNumbers(List<String> indexNumberList, Long systemId ) {
        List<Long> indexIds = new ArrayList<>(16);

        // The query is limited to systemId. The result list follows the order of indexNumberList,
        // with a null wherever a number is not found. Two rows with the same number in the system
        // would make toMap throw.
        QFilter numberFilter = new QFilter("number", "in", indexNumberList);
        QFilter systemFilter = new QFilter("system", "=", systemId);
        Map<String, Long> indexNumberIdsMap = QueryServiceHelper.query("psa_fasindex",
                "id,number", new QFilter[] {numberFilter, systemFilter}).stream().
                collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));

        for (String indexNumber : indexNumberList) {
            indexIds.add(indexNumberIdsMap.get(indexNumber));
        }
        return indexIds;
    }
    public static FAFIndex buildFasIndex(ReportQueryParam queryParam) {
        // Reads pkValue and comparisontype from the custom parameters and lets calculateMix build
        // the index. includeProcess is only switched off for the exact string "false", and
        // indexRollUp only switched on for "true". Any other value leaves what calculateMix set.
        Map<String, Object> customParam = queryParam.getCustomParam();
        String comparisontype = (String) customParam.get("comparisontype");
        FAFIndex fasindex = FAFIndexDynamicObject.create(customParam.get("pkValue")).calculateMix(customParam, comparisontype);
        String includeProcess = (String) customParam.get("includeProcess");
        String indexRollUp = (String) customParam.get("indexRollUp");
        if ("false".equals(includeProcess)) {
            fasindex.setIncludeProcess(false);
        }
        if ("true".equals(indexRollUp)){
            fasindex.setIndexRollUp(true);
        }
        return fasindex;
    }

}
