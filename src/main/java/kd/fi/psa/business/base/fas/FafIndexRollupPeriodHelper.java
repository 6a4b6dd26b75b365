/*
 * Rewrites a list of query filters so that a condition on an analysis period becomes a condition
 * on every month-level period it rolls up to. getRollUpPeriod walks the filters and hands each
 * value aimed at the named period field to transformAnalysisPeriod. All other filters pass through
 * unchanged and in their original order. transformAnalysisPeriod loads the chosen period and reads
 * its year, quarter, month and level. It then queries psa_analysisperiod for the non-adjusting
 * month rows inside that period's quarter or year, depending on the scene type.
 */
package kd.fi.psa.business.base.fas;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @description 该类用于指标口径分析期间转换为期间上卷月份集合
 */

public class FafIndexRollupPeriodHelper {

    /**
     * Always returns a new list with one filter out for each filter in, in the same order. When
     * the isNotEmpty check fails, the result is an empty list.
     */
    public static List<QFilter> getRollUpPeriod(List<QFilter> thisFilters, String sceneType, String  analysisPeriodName){
        List<QFilter> returnFilters = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(thisFilters)) {
            // 期间上卷处理
            for (QFilter filter : thisFilters) {
                Object value = filter.getValue();
                Object property = filter.getProperty();
                if (property.equals(analysisPeriodName)) {
                    DynamicObjectCollection collection = transformAnalysisPeriod( sceneType, value);
                    // The ids keep the query's ascending number order. If no month rows match, the
                    // replacement filter is an "in" over an empty list.
                    List<Long> idList = collection.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    QFilter periodFilter = new QFilter(analysisPeriodName, "in", idList);
                    returnFilters.add(periodFilter);
                } else {
                    returnFilters.add(filter);
                }
            }
        }
        return returnFilters;
    }

    public static DynamicObjectCollection transformAnalysisPeriod( String sceneType, Object value) {
        // 获取期间信息
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                "psa_analysisperiod",
                "year,yquarter,ymonth,level",
                new QFilter[]{new QFilter("id", "in",value)});
        // Only the first loaded record decides the range, even when value holds several ids.
        DynamicObject paAnalysisPeriod = dynamicObjects[0];
        // 根据分析期间年、季、月、层级处理成详细的月份集合
        Integer year = paAnalysisPeriod.getInt("year");
        Integer yquarter = paAnalysisPeriod.getInt("yquarter");
        Integer ymonth = paAnalysisPeriod.getInt("ymonth");
        Integer level = paAnalysisPeriod.getInt("level");
        //排除季月、年季、年月的存在
        QFilter qFilter = new QFilter("ymonth", "!=", 0);
        qFilter.and("isadjust", "!=", "1");//过滤调整期间
        if ("quarterly_analysis".equals(sceneType)) {
            // A month-level period under quarterly analysis gives quarter-to-date. For example,
            // yquarter 2 and ymonth 5 keep the month rows with yquarter 2 and ymonth at most 5. No
            // year condition is added in this branch.
            if (4 == level) {
                qFilter.and(new QFilter("yquarter", "=", yquarter));
                qFilter.and(new QFilter("ymonth", "<=", ymonth));
            } else if (3 == level) {
                qFilter.and(new QFilter("yquarter", "=", yquarter));
            } else {
                throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("仅支持月度、季度分析期间。",
                        "FafIndexRollupPeriodHelper_1", "fi-psa-business", new Object[0])));
            }
        } else if ("annual_analysis".equals(sceneType)) {
            // A month-level period under annual analysis gives year-to-date. For example, ymonth 3
            // keeps the month rows of the loaded year with ymonth 1 to 3.
            if (4 == level) {
                qFilter.and(new QFilter("year", "=", year));
                qFilter.and(new QFilter("ymonth", "<=", ymonth));
            } else if (1 == level) {
                qFilter.and(new QFilter("year", "=", year));
            } else {
                throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("仅支持月度、年度分析期间。",
                        "FafIndexRollupPeriodHelper_2", "fi-psa-business", new Object[0])));
            }
        } else {
            // Any scene type other than quarterly_analysis or annual_analysis is rejected before
            // any query runs.
            throw new KDBizException(new ErrorCode("invalid params",ResManager.loadKDString("指标口径不支持月份。",
                    "FafIndexRollupPeriodHelper_3", "fi-psa-business", new Object[0])));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("psa_analysisperiod", "id,name,number", qFilter.toArray(), "number asc");
        return query;
    }

}
