/*
 * Shifts an index's period filters by a number of periods, for comparisons such as previous-period
 * ones. Filters on the period dimension are rewritten. Their ids are loaded, each number is
 * shifted as text, and the shifted numbers are resolved back to ids. The caller's map records
 * which shifted id stands for which original id. Two number formats are handled: analysis periods
 * such as FY2023.Q01, and plain yyyyPP periods.
 */
package kd.fi.psa.business.base.fas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;

public class FafIndexPeriodHelper {

    // 分析期间类型
    public static final String FORMID_ANALYSIS_PERIOD = "psa_analysisperiod";

    /**
     * 将期间维度的过滤条件按偏移量替换为偏移后的期间过滤条件
     * @param fafIndex 指标
     * @param thisFilters 原过滤条件
     * @param offset 期间偏移量
     * @param offSetMap 收集偏移后期间ID到原期间ID的映射
     * @return 替换后的过滤条件
     */
    public static List<QFilter> getCustomIndexFilter(FAFIndex fafIndex, List<QFilter> thisFilters, int offset, Map<Long, Long> offSetMap) {
        // The period dimension's number is also the property name used in the query filters; the
        // source entity decides which number format applies.
        String dateProp = fafIndex.getDimensionPeriod().getString("number");
        String periodNumber = fafIndex.getDimensionPeriod().getDynamicObject("dimensionsource").getString("number");
        // Only filters on the period property are rewritten. Periods that cannot be shifted give
        // an "in" over an empty array, so the filter is kept.
        return thisFilters.stream().map(t -> dateProp.equals(t.getProperty()) ? getPeriodOffsetFilter(periodNumber, dateProp, offset, t, offSetMap) : t).collect(Collectors.toList());


    }

    private static QFilter getPeriodOffsetFilter(String entityNumber, String type, int offset, QFilter qFilter, Map<Long, Long> linkMap) {

        boolean isAnalysisPeriod = FORMID_ANALYSIS_PERIOD.equals(entityNumber);

        Function<String, String> calOffSetFun = isAnalysisPeriod ? t -> calAnalysisPeriodOffset(t, offset) : t -> calPeriodOffset(t, offset);
        String selectPeriodProp = isAnalysisPeriod ? "id,number" : "id,number,periodtype";

        // The filter's value is reused as the list of original period ids.
        DynamicObjectCollection preList = QueryServiceHelper.query(entityNumber, selectPeriodProp, new QFilter("id", "in", qFilter.getValue()).toArray());

        // 原期间编码 -> 原期间ID
        Map<String, Long> preMap = preList.stream().filter(t -> StringUtils.isNotEmpty(t.getString("number"))).collect(Collectors.toMap(t -> t.getString("number"), t -> t.getLong("id"), (p, q) -> p));

        Map<String, String> offSetNumMap = preMap.keySet().stream().map(t -> Tuple.create(t, calOffSetFun.apply(t))).collect(Collectors.toMap(t -> t.item1, t -> t.item2, (p, q) -> q));
        if (!offSetNumMap.isEmpty()) {
            // 查到偏移期间的ID
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(new QFilter("number", "in", offSetNumMap.values()));
            if (!isAnalysisPeriod) {
                // Non-analysis periods also match on the period type of the first loaded row, so
                // shifted numbers resolve within that same period type. preList is not empty here,
                // because offSetNumMap is not.
                qFilters.add(new QFilter("periodtype", "=", preList.get(0).getLong("periodtype")));
            }
            // 查询得到偏移后的期间ID
            Map<String, Long> suffixMap = QueryServiceHelper.query(entityNumber, "id,number", qFilters.toArray(new QFilter[0]))
                    .stream()
                    .filter(t -> StringUtils.isNotEmpty(t.getString("number")))
                    .collect(Collectors.toMap(t -> t.getString("number"), t -> t.getLong("id"), (p, q) -> p));

            // 偏移后期间ID -> 原期间ID
            Map<Long, Long> periodMap = preMap.entrySet().stream()
                    .filter(t -> offSetNumMap.containsKey(t.getKey()))
                    .map(t -> Tuple.create(offSetNumMap.get(t.getKey()), t.getValue()))
                    .filter(t -> suffixMap.containsKey(t.item1))
                    .map(t -> Tuple.create(suffixMap.get(t.item1), t.item2))
                    .collect(Collectors.toMap(t -> t.item1, t -> t.item2, (p, q) -> p));
            // Results are merged into the caller's map, so one map can collect links across
            // several filters.
            linkMap.putAll(periodMap);
            // If no shifted period resolved, the filter is an "in" over an empty array rather than
            // null.
            return new QFilter(type, "in", periodMap.keySet().toArray());
        }
        return new QFilter(type, "in", new Object[0]);
    }

    private static String calAnalysisPeriodOffset(String periodNumber, int offset) {
        String type;
        int number = 0;
        int year;
        // A number without a dot is a year, and characters 2 to 5 hold it, as in FY2023. Otherwise
        // the part after the dot holds a type letter and a two-digit number, as in Q03. ADJ parts
        // take the single digit after "ADJ" and are treated as halves.
        if (!periodNumber.contains(".")) {
            type = "YEAR";
            year = Integer.parseInt(periodNumber.substring(2, 6));
        } else {
            String[] parts = periodNumber.split("\\.");

            String yearPart = parts[0];
            year = Integer.parseInt(yearPart.substring(2, 6));

            String subPart = parts[1];
            char periodType = subPart.charAt(0);

            if (subPart.startsWith("ADJ")) {
                periodType = 'H';
                number = Integer.parseInt(subPart.substring(3, 4));
            } else {
                number = Integer.parseInt(subPart.substring(1, 3));
            }

            switch (periodType) {
                case 'H':
                    type = "HALF";
                    break;
                case 'Q':
                    type = "QUARTER";
                    break;
                case 'M':
                    type = "MONTH";
                    break;
                default:
                    throw new IllegalArgumentException(ResManager.loadKDString("无效的类型标识符", "FafIndexPeriodHelper_0", "fi-psa-business", new Object[0]));
            }
        }

        // A year shifts whole years only: FY2023 with offset -2 gives FY2021.
        if (type.equals("YEAR")) {
            int newYear = year + offset;
            return String.format("FY%04d", newYear);
        }
        long totalUnits;
        int divisor;
        String typeCode = "";
        switch (type) {
            case "MONTH":
                totalUnits = year * 12L + (number - 1);
                divisor = 12;
                typeCode = "M";
                break;
            case "QUARTER":
                totalUnits = year * 4L + (number - 1);
                divisor = 4;
                typeCode = "Q";
                break;
            case "HALF":
                totalUnits = year * 2L + (number - 1);
                divisor = 2;
                typeCode = "H";
                break;
            default:
                throw new IllegalStateException(ResManager.loadKDString("未知类型", "FafIndexPeriodHelper_1", "fi-psa-business", new Object[0]));

        }
        // 应用偏移量的思路为：总跨度的起始距离是总的跨越单位，再加上offset作为新的总跨度的起始距离，即总跨越单位数
        // 再将其除上每年的总跨越单位数（如按季度，每年的总跨越单位数就是4），实际上就是一个求商的过程，根据商写出实际的年份
        // 再做模运算将模运算的结果作为余数，余数+1就是新的实际的期间
        totalUnits += offset;

        // Example: FY2023.Q01 with offset -1 gives 2023*4+0-1 = 8091 units. floorDiv by 4 gives
        // 2022 and floorMod gives 3, so the result is FY2022.Q04. An ADJ input comes back with an
        // H code.
        long newYear = Math.floorDiv(totalUnits, divisor);
        long remainder = Math.floorMod(totalUnits, divisor);
        long newNumber = remainder + 1;


        return String.format("FY%04d.%s%02d", newYear, typeCode, newNumber);
    }

    private static String calPeriodOffset(String periodStr, int offset) {
        // Expects four year digits followed by the period digits, with twelve periods per year.
        // For example, 202401 with offset -1 gives 24287 periods, which is year 2023 remainder 11,
        // so 202312. An input of 202413 carries forward to 202501 even with offset 0.
        int year = Integer.parseInt(periodStr.substring(0, 4));  // 提取年份部分
        int period = Integer.parseInt(periodStr.substring(4));   // 提取期间部分

        // 计算总的期间数
        int totalPeriods = year * 12 + (period - 1);

        // 应用偏移量
        int newTotalPeriods = totalPeriods + offset;

        // 计算新的年份和期间
        int newYear = Math.floorDiv( newTotalPeriods,12); // 地板除法得到新的年份
        // % can be negative only when the total is negative. Adding 12 then makes it agree with
        // the floorDiv year above.
        int remainder = newTotalPeriods % 12; // 余数
        if (remainder < 0) { // 处理负数情况
            remainder += 12;
        }
        int newPeriod = remainder + 1; // 加1以得到正确的期间

        // 格式化年份和期间
        String formattedYear = String.format("%04d", newYear);
        String formattedPeriod = String.format("%02d", newPeriod);

        // 拼接年份和期间部分
        return formattedYear + formattedPeriod;
    }
}
