/*
 * Maps requested accounting or analysis periods to the periods a fixed number of positions away.
 * loadPeriodLinkMap converts the input values to Long ids and picks a loader from the dimension's
 * base entity. Each loader queries its period table in ascending order for a positive offset and
 * descending order otherwise. The rows become LinkPeriodDataRow positions that buildLinkMap pairs
 * up. Only the absolute offset is counted; the sort direction carries the sign.
 */
package kd.fi.psa.business.base.bservice.index.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.system.Dimension;

/**
 * 偏移的期间转换服务类
 *
 */

public class IndexPeriodDimensionServiceHelper {

    /**
     * 加载并构建偏移期间集合映射
     *
     * @param dimension 期间维度实体结构
     * @param objPks 需要转换的维度期间值集合
     * @param offsetVal 偏移数值（负数：向前；正数：向后）
     * @return 原期间和偏移后的期间映射
     */
    public static Map<Long, Long> loadPeriodLinkMap(Dimension dimension, Object[] objPks,
        int offsetVal) {

        // Only bd_period and psa_analysisperiod are supported. objPks must be non-empty, because
        // both loaders read the first element after sorting.
        String entityName = dimension.getBaseEntityNumber();
        List<Long> pkIds = new ArrayList<>(objPks.length);
        for (Object objPk : objPks) {
            pkIds.add((Long) dimension.getDataType().convertValue(objPk));
        }

        Map<Long, Long> linkMap;
        if ("bd_period".equals(entityName)) {
            // For accounting periods, the dimension's group id serves as the periodtype filter.
            linkMap = loadBDPeriodLink((Long) dimension.getGroupID(), pkIds, offsetVal);
        } else if ("psa_analysisperiod".equals(entityName)) {
            linkMap = loadPAPeriodLink(pkIds, offsetVal);
        } else {
            throw new KDBizException("not support this type dimension: " + entityName);
        }

        // An empty map is an error rather than a result, for example when every offset lands past
        // the queried periods.
        if (linkMap.isEmpty()) {
            throw new KDBizException("calc offset is not map any val.");
        }
        return linkMap;
    }

    /**
     * 加载会计期间
     *
     * @param periodtype 期间类型
     * @param pkIds 需要转换的原期间集合
     * @param offsetVal 偏移数值（负数：向前；正数：向后）
     * @return 原期间和偏移后的期间映射
     */
    private static Map<Long, Long> loadBDPeriodLink(Long periodtype, List<Long> pkIds,
        int offsetVal) {
        // 最小值和最大值
        pkIds.sort(Long::compareTo);
        // Adjustment periods are excluded, so they never count as a step of the offset.
        QFilter filter =
            new QFilter("isadjustperiod", "=", "0").and(new QFilter("periodtype", "=", periodtype));

        Long minPk = pkIds.get(0), maxPk = pkIds.get(pkIds.size() - 1);
        String orderby;
        // A positive offset reads from the smallest requested id upward in year and number order.
        // Zero or a negative offset reads from the largest id downward in reverse order.
        if (offsetVal > 0) {
            orderby = "periodyear asc,periodnumber asc";
            filter.and(new QFilter("id", ">=", minPk));
        } else {
            orderby = "periodyear desc,periodnumber desc";
            filter.and(new QFilter("id", "<=", maxPk));
        }
        // queryDataSet
        // 期间存一个级别
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.index.calc.period", "bd_period",
            "id,periodyear,periodnumber", filter.toArray(), orderby)) {
            Stream<Row> stream =
                StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, 1 << 2), false);
            // build Link
            List<LinkPeriodDataRow> collect =
                stream.map(row -> new LinkPeriodDataRow(0, row.getLong("id"),
                    row.getInteger("periodyear"), row.getInteger("periodnumber")))
                    .collect(Collectors.toList());
            // Accounting periods all get level 0, so every row shares one key prefix.
            return buildLinkMap(collect, new HashSet<>(pkIds), offsetVal);
        }
    }

    /**
     * 加载分析期间
     *
     * @param pkIds 需要转换的原期间集合
     * @param offsetVal 偏移数值（负数：向前；正数：向后）
     * @return 原期间和偏移后的期间映射
     */
    private static Map<Long, Long> loadPAPeriodLink(List<Long> pkIds, int offsetVal) {
        // 最小值和最大值
        pkIds.sort(Long::compareTo);
        QFilter filter = new QFilter("isadjust", "=", "0");

        Long minPk = pkIds.get(0), maxPk = pkIds.get(pkIds.size() - 1);
        String orderby;
        if (offsetVal > 0) {
            // Sorting by level first keeps each level contiguous. Because keys include the level,
            // an offset links only periods of the same level.
            orderby = "level asc,year asc,semiannual asc,quarter asc,month asc";
            filter.and(new QFilter("id", ">=", minPk));
        } else {
            orderby = "level desc,year desc,semiannual desc,quarter desc,month desc";
            filter.and(new QFilter("id", "<=", maxPk));
        }

        // 期间存一个级别
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.index.calc.paperiod",
            "psa_analysisperiod", "id,level,year,semiannual,quarter,month", filter.toArray(),
            orderby)) {
            Stream<Row> stream =
                StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, 1 << 2), false);
            // build Link
            List<LinkPeriodDataRow> collect =
                stream.map(row -> new LinkPeriodDataRow(row.getInteger("level"),
                    row.getLong("id"), row.getInteger("year"), convertNumber(row)))
                    .collect(Collectors.toList());
            return buildLinkMap(collect, new HashSet<>(pkIds), offsetVal);
        }
    }

    /**
     * build link number
     *
     * @param row 期间行对象
     * @return 整型的期间字段值
     */
    private static int convertNumber(Row row) {
        // Encodes the level into one number: level 1 gives 10001, level 2 gives 20000 plus
        // semiannual, level 3 gives 30000 plus quarter, and level 4 gives 40000 plus month, so
        // month 7 gives 40007. Other levels give 0.
        Integer level = row.getInteger("level");
        if (level.equals(1)) {
            return 10001;
        } else if (level.equals(2)) {
            return 20000 + row.getInteger("semiannual");
        } else if (level.equals(3)) {
            return 30000 + row.getInteger("quarter");
        } else if (level.equals(4)) {
            return 40000 + row.getInteger("month");
        }
        return 0;
    }

    /**
     * Walks the ordered rows once. A requested row at index i registers key level-(i+|offset|)
     * pointing to its own id, and any row whose key level-i is registered maps its own id to that
     * requested id. For example, with ids 101, 102, 103, 104, requested {101, 102} and offset 2,
     * the result is {103=101, 104=102}. With offset 0, each requested id maps to itself.
     */
    private static Map<Long, Long> buildLinkMap(List<LinkPeriodDataRow> collect, HashSet<Object> sourceSet, int offsetVal) {
        // 记录映射的结果
        Map<Object, Long> mapLink = new LinkedHashMap<>();
        Map<Long, Long> link = new LinkedHashMap<>();
        for (int i = 0; i < collect.size(); i++) {
            LinkPeriodDataRow row = collect.get(i);
            Long currId = row.getId();
            if (sourceSet.contains(currId)) {
                String linkKey = row.getOffsetKey(i, Math.abs(offsetVal));
                mapLink.put(linkKey, currId);
            }
            String currKey = row.getCurrKey(i);
            Long linkId = mapLink.get(currKey);
            if (linkId != null) {
                link.put(currId, linkId);
            }
        }
        return link;
    }
}
