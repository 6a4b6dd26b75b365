/*
 * Fills in display names for dimension detail results, changing them in place. processDimValueName
 * groups the results by dimension id and loads each dimension once from cache. For database-backed
 * dimensions it resolves names through queryDimValueName against the dimension's source entity.
 * For all other dimensions it uses the raw value's string form as the name.
 */
package kd.fi.psa.business.base.fas.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.fas.model.DimensionDetailResult;
import kd.fi.psa.common.base.model.anasystem.Dimension;
import kd.fi.psa.common.enums.DimensionTypeEnum;

public class FasIndexAttributionHelper {

    /**
     * The private constructor blocks instances, since the class holds only static helpers.
     */
    private FasIndexAttributionHelper() {
    }

    /**
     * @description 这段代码的作用是处理一个名为 detailResultList 的维度详细结果列表。具体步骤如下：
     * <p>
     * 将结果列表按维度 ID 分组，得到一个 Map<Long, List<DimensionDetailResult>> 类型的 dimIdResultMap。
     * <p>
     * 遍历 dimIdResultMap 中的每个键值对，即每个维度 ID 及其对应的维度详细结果列表。
     * <p>
     * 对于每个维度 ID 及其对应的结果列表，执行以下操作：
     * <p>
     * 通过调用 BusinessDataServiceHelper.loadSingleFromCache 方法加载该维度对应的维度实体对象，并将其转换为 Dimension 类型的 dimension。
     * <p>
     * 判断该维度是否属于数据库类型，如果是，则执行以下操作：
     * <p>
     * 将该维度对应的维度值列表抽取出来，存储在 dimValueList 中。
     * <p>
     * 根据维度的类型，确定要查询的属性，确定方法如下：
     * 如果维度类型是 DATABASE 或 PERIOD，则获取实体元数据，并将其名称属性保存在 nameProperty 中。
     * <p>
     * 通过调用 queryDimValueName 方法查询维度值对应的名称，返回结果保存在 dimValueNameMap 中。
     * <p>
     * 对于结果列表中的每个维度详细结果，执行以下操作：
     * <p>
     * 如果当前维度详细结果对应的维度值不为空，则在 dimValueNameMap 中查找该维度值对应的名称，如果找到，则将其设置为该维度详细结果的属性值。
     * <p>
     * 如果该维度不属于数据库类型，则直接将维度值设置为该维度详细结果的属性值。
     */
    public static void processDimValueName(List<DimensionDetailResult> detailResultList) {
        // An empty list returns at once, without any cache load or query.
        if (CollectionUtils.isEmpty(detailResultList)){
            return;
        }
        // Grouping means one cache load and one name query for each distinct dimension id, not one
        // for each result row.
        Map<Long, List<DimensionDetailResult>> dimIdResultMap = detailResultList.stream().collect(Collectors.groupingBy(DimensionDetailResult::getDimId));
        for (Map.Entry<Long, List<DimensionDetailResult>> entry : dimIdResultMap.entrySet()) {
            // 获取当前维度ID对应的结果列表
            Long dimId = entry.getKey();
            List<DimensionDetailResult> resultList = entry.getValue();
            // 根据维度ID加载对应的维度实体对象
            Dimension dimension = new Dimension(BusinessDataServiceHelper.loadSingleFromCache(dimId, "psa_dimension"));
            if (dimension.getDimensionType().isDataBaseType()) {
                // 如果维度属于数据库类型，则执行以下操作
                List<Object> dimValueList = resultList.stream()
                        .map(DimensionDetailResult::getDimValue)
                        .collect(Collectors.toList());
                // 获取当前维度对应的属性名称
                String nameProperty = "name";
                // Only DATABASE and PERIOD dimensions read the name property that the source
                // entity's metadata declares. Any other database-backed type keeps the literal
                // "name". The cast requires that source entity to be a base data entity.
                if (dimension.getDimensionType() == DimensionTypeEnum.DATABASE || dimension.getDimensionType() == DimensionTypeEnum.PERIOD) {
                    BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(dimension.getSrcEntityNum());
                    nameProperty = entityType.getNameProperty();
                }
                // 查询当前维度值对应的名称
                Map<Object, Object> dimValueNameMap = queryDimValueName(dimension.getSrcEntityNum(), nameProperty, dimValueList);
                // 对当前维度ID对应的结果列表中的每个维度详细结果，执行以下操作：
                resultList.forEach(detailResult -> {
                    if (detailResult.getDimValue() != null) {
                        // 如果当前维度详细结果对应的维度值不为空，则在dimValueNameMap中查找该维度值对应的名称
                        Object nameValue = dimValueNameMap.get(detailResult.getDimValue());
                        // A value with no matching row keeps whatever name the result already had.
                        if (nameValue != null) {
                            detailResult.setDimValueName(nameValue.toString());
                        }
                    }
                });
            } else {
                // 如果维度不属于数据库类型，则执行以下操作
                resultList.forEach(detailResult -> {
                    if (detailResult.getDimValue() != null) {
                        // The name here is just the value's text. For example, a value of 12 gets
                        // the name "12".
                        detailResult.setDimValueName(detailResult.getDimValue().toString());
                    }
                });
            }

        }

    }

    /**
     * 根据实体类型名称、名称属性和维度值集合，查询维度对应名称，返回一个以维度ID为键、名称为值的Map。
     *
     * @param srcEntityNum 实体类型名称
     * @param nameProperty 名称属性
     * @param dimValueList 维度值集合
     * @return 维度值名称的Map
     */
    public static Map<Object, Object> queryDimValueName(String srcEntityNum, String nameProperty, Collection<Object> dimValueList) {
        QFilter idQFilter = new QFilter("id", "in", dimValueList);
        // 根据实体名称和ID集合，查询对应的维度数据
        DynamicObjectCollection dimValueCollection = QueryServiceHelper.query(srcEntityNum,
                "id," + nameProperty,
                idQFilter.toArray());
        // 将查询结果以ID为键，名称属性值为值的形式转换为Map
        Map<Object, Object> dimIdNameMap = dimValueCollection.stream()
                .collect(Collectors.toMap(item -> item.get("id"), item -> item.get(nameProperty)));
        return dimIdNameMap;
    }

}
