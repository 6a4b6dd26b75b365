/*
 * Fetches a data service's result set for analysis charts and reshapes it for the front end.
 * getDataServiceData first rewrites the period filters in the parameter map through handleFilter:
 * either a one-day window for today, or the last 6 or 12 analysis periods ending at the selected
 * one. It then queries the data service and scales money-valued index rows in place by the
 * requested amount unit. Finally it either blanks the rows with a message when more than 500 come
 * back, or pivots the chosen columns through handleColumnRowExchange before converting. The date
 * helpers all end in getShortDate(Calendar), which truncates to midnight.
 */
package kd.fi.psa.business.helper.anls;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryHelper;
import kd.fi.psa.common.data.TdaDesignData;
import kd.fi.psa.common.enums.DateRangeEnum;
import kd.fi.psa.common.util.CustomControlUtil;

/**
 * 分析对象服务帮助类
 */
public class AnlsDataServiceHelper {

    private static final Log logger = LogFactory.getLog(AnlsDataServiceHelper.class);

    /**
     * 获取数据服务表格数据
     *
     * @param fafDataService       数据服务
     * @param paramMap             查询参数（筛选条件）
     * @param dateRangeEnum        时间范围
     * @param exchangeColumns      行列对调
     * @return TDA设计时的数据对象
     */
    public static TdaDesignData getDataServiceData(Map<String, Object> paramMap,
                                                   DynamicObject fafDataService, DateRangeEnum dateRangeEnum,
                                                   ThreeTuple<String, String, Map<String, String>> exchangeColumns) {
        // 处理筛选时间关联条件
        handleFilter(paramMap, dateRangeEnum);
        // 构建TDA设计时的数据对象
        TdaDesignData designDataSet = new TdaDesignData();
        // The service is looked up by the primary key of fafDataService, so that key must be a
        // Long; paramMap already holds the period filters rewritten above.
        TdaDesignData ibaDataModel = DataServiceQueryHelper.getDataServiceData((Long) fafDataService.getPkValue(), paramMap);
        List<Object[]> rows = ibaDataModel.getRows();
        // 无行数据时直接按返回的数据模型转换
        if (rows == null) {
            // With null rows, the amount-unit scaling, the 500-row limit and the pivot are all
            // skipped.
            CustomControlUtil.transIBADataService(ibaDataModel, designDataSet);
            return designDataSet;
        }
        try {
            Object amountunitObj = paramMap.get("amountunit");
            // A missing amountunit becomes the text "null" here, which covertRowsByAmountUnit
            // treats as no conversion.
            String amountUnitStr = String.valueOf(amountunitObj);
            logger.info("【covertRowsByAmountUnit】 begin....");
            List<Object[]> dataindex = ibaDataModel.getDataindex();
            // Rows are scaled in place, so the size check and the pivot below work on the
            // converted values.
            covertRowsByAmountUnit(amountUnitStr, dataindex, rows, fafDataService);
            logger.info("【covertRowsByAmountUnit】 end.");
        } catch (Exception e) {
            // A failure is only logged and the method carries on; rows converted before the
            // failure keep their new values.
            logger.error("【covertRowsByAmountUnit】 error：", e);
        }
        // Above 500 rows no chart data is returned: the diagram parameters carry only the message,
        // the rows are set empty, and neither the pivot nor transIBADataService runs.
        if (rows.size() > 500) {
            logger.warn("getDataServiceData result exceed 500 limit.");
            String kdString = String.format("数据服务对象“%s”返回数据超过500条，无法正常显示图表，请优化数据服务方案。", fafDataService.getString("name"));
            Map<String, Object> diagramParamMap = new HashMap<>(4);
            diagramParamMap.put("message", kdString);
            designDataSet.setDiagramParamMap(diagramParamMap);
            designDataSet.setRows(Collections.<Object[]>emptyList());
        } else {
            // 数据服务行列对调
            ibaDataModel = handleColumnRowExchange(exchangeColumns, ibaDataModel);
            // 转换数据，适配前端使用
            CustomControlUtil.transIBADataService(ibaDataModel, designDataSet);
        }
        return designDataSet;
    }

    /**
     * 处理筛选时间关联条件
     *
     * @param paramMap
     * @param dateRangeEnum
     */
    public static void handleFilter(Map<String, Object> paramMap, DateRangeEnum dateRangeEnum) {
        // num is how many monthly periods to look back. Ranges other than TODAY, SIXMONTH and
        // TWELVEMONTH leave paramMap untouched.
        int num;
        switch (dateRangeEnum) {
            case TODAY:
                // 今日查询，则动态将当前日期作为条件传入
                paramMap.remove("psa_analysisperiod");
                paramMap.put("startdate", getCurrentShortDate());
                paramMap.put("enddate", getNextShortDate());
                return;
            case SIXMONTH:
                num = 6;
                break;
            case TWELVEMONTH:
                num = 12;
                break;
            default:
                return;
        }
        // The period may arrive as a JSON array text such as "[1001,1002]" or as a bare id; if it
        // is absent, nothing is rewritten.
        Object obj = paramMap.get("psa_analysisperiod");
        if (ObjectUtils.isEmpty(obj)) {
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The first array element replaces obj, so "[1001,1002]" gives 1001. If the text is
            // not a JSON array, the error is logged and obj stays as it was, so a bare numeric id
            // still parses below.
            List<Long> listObj = mapper.readValue(obj.toString(), List.class);
            if (!ObjectUtils.isEmpty(listObj)) {
                obj = listObj.get(0);
            }
        } catch (Exception e) {
            logger.error("解析分析期间失败", e);
        }
        DynamicObject analysisPeriod = getAnalysisPeriod(Long.parseLong(obj.toString()));
        // The period's ymonth (yyyyMM) feeds getLastMonths. For example, SIXMONTH with ymonth
        // 202406 yields FY2024.M06 down to FY2024.M01, and the key set of the loaded periods
        // becomes the new filter.
        Set<Object> objects = AnlsDataServiceHelper.getAnalysisPeriod(getLastMonths(num, analysisPeriod.getString("ymonth"))).keySet();
        // If none of those period numbers exist, the original filter value stays in place.
        if (ObjectUtils.isEmpty(objects)) {
            return;
        }
        // The filter value changes type here, from the received text to a Set of period keys.
        paramMap.put("psa_analysisperiod", objects);
    }


    /**
     * 处理列行调换
     *
     * @param exchangeColumns 列行调换数据
     * @param ibaDataModel    数据服务数据
     * @return 处理完列行调换后的数据
     */
    public static TdaDesignData handleColumnRowExchange(ThreeTuple<String, String, Map<String, String>> exchangeColumns, TdaDesignData ibaDataModel) {
        // item1 names the column whose values become new column headers and item2 names the column
        // holding the cell values. item3 maps each new column id to the item1 value it collects;
        // those values also serve as column titles.
        if (ObjectUtils.isEmpty(exchangeColumns)) {
            return ibaDataModel;
        }
        List<Object[]> ibaColumns = ibaDataModel.getDataindex();
        List<Object[]> ibaRows = ibaDataModel.getRows();
        // Fewer than three columns cannot hold the header column, the value column and at least
        // one kept column, so the data is returned unchanged.
        if (ObjectUtils.isEmpty(ibaRows) || ObjectUtils.isEmpty(ibaColumns) || ibaColumns.size() < 3) {
            return ibaDataModel;
        }
        int columnSize = ibaColumns.size();
        List<Integer> keyCols = new ArrayList<>();
        // AtomicInteger holders let the lambdas below read indexes that are assigned inside the
        // loop.
        AtomicInteger keyIndex = new AtomicInteger(-1);
        AtomicInteger valueIndex = new AtomicInteger(-1);

        // Every column other than the two exchange columns becomes part of the row grouping key,
        // in its original order.
        for (int j = 0; j < columnSize; j++) {
            Object[] column = ibaColumns.get(j);
            String columnId = (String) column[0];
            if (exchangeColumns.item1.equals(columnId)) {
                // 获取行列对调的字段的列索引
                keyIndex.set(j);
            } else if (exchangeColumns.item2.equals(columnId)) {
                // 获取行列对调的字段的值索引
                valueIndex.set(j);
            } else {
                // 保存其他不对调的列索引
                keyCols.add(j);
            }
        }
        // 未找到对调的列，则返回原数据
        if (keyIndex.get() == -1 || valueIndex.get() == -1) {
            return ibaDataModel;
        }

        // 过滤出指定的行
        List<Object[]> filterData = ibaRows.stream().filter(row -> row[keyIndex.get()] != null && exchangeColumns.item3.containsValue(row[keyIndex.get()].toString())).collect(Collectors.toList());
        if (filterData.isEmpty()) {
            return ibaDataModel;
        }
        // 行列转换
        List<Object[]> data = ArrayPivotTransformer.pivot(filterData, keyCols.stream().mapToInt(Integer::intValue).toArray(), keyIndex.get(), valueIndex.get(), new ArrayList<>(exchangeColumns.item3.values()));
        TdaDesignData tdaDesignData = new TdaDesignData();
        // 返回的column重新获取，最后将指定行的标题栏字段拼接到后面
        List<Object[]> columns = IntStream.range(0, ibaColumns.size())
                .filter(i -> keyIndex.get() != i && valueIndex.get() != i)
                .mapToObj(ibaColumns::get).collect(Collectors.toList());
        // New headers are appended in item3's iteration order, the same order the pivot used for
        // the value cells, so titles line up with values; each is typed as a number.
        exchangeColumns.item3.forEach((key, value) -> columns.add(new Object[]{key, value, QingFieldType.Number.toNumber(), false}));
        tdaDesignData.setRows(data);
        tdaDesignData.setDataindex(columns);
        return tdaDesignData;
    }

    /**
     * 获取指定期间的所有分析期间
     *
     * @param numbers 期间编码list
     * @return 分析期间Map
     */
    public static Map<Object, DynamicObject> getAnalysisPeriod(List<String> numbers) {
        // This loads only the id field of the periods whose number is in the list, returned as a
        // map keyed by primary key.
        return BusinessDataServiceHelper.loadFromCache("psa_analysisperiod", "id", new QFilter("number", "in", numbers).toArray());
    }

    /**
     * 通过gbs_dataservice获取服务映射
     *
     * @param gbsDataServiceId 标准服务id
     * @return 服务映射对象
     */
    public static DynamicObject getIbaServiceMapping(Long gbsDataServiceId) {
        // Only a mapping with enable = "1" for the given standard service is loaded.
        return BusinessDataServiceHelper.loadSingleFromCache("psa_servicemapping", new QFilter("gbs_dataservice", "=", gbsDataServiceId).and("enable", "=", "1").toArray());
    }

    /**
     * 获取指定期间的分析期间
     *
     * @param analysisPeriodId 期间id
     * @return 分析期间对象
     */
    public static DynamicObject getAnalysisPeriod(long analysisPeriodId) {
        // The result may be null when no period has this id.
        return BusinessDataServiceHelper.loadSingleFromCache("psa_analysisperiod", "id,ymonth", new QFilter[]{new QFilter("id", "=", analysisPeriodId)});
    }

    /**
     * 获取当前期间前指定个数期间
     *
     * @param num       个数
     * @param baseDate 基础日期(yyyyMM)
     * @return 期间编码列表
     */
    public static List<String> getLastMonths(int num, String baseDate) {
        List<String> result = new ArrayList<>(8);
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MM");
        // "01" is appended so that a yyyyMM value parses as the first day of that month; an empty
        // baseDate falls back to the current date.
        LocalDate current = ObjectUtils.isEmpty(baseDate) ? LocalDate.now() : LocalDate.parse(baseDate + "01", inputFormatter);
        // i starts at 0, so the base month itself is included. minusMonths crosses year ends: base
        // 202402 with num 3 gives FY2024.M02, FY2024.M01, FY2023.M12.
        for (int i = 0; i < num; i++) {
            LocalDate date = current.minusMonths(i);
            result.add("FY" + date.format(yearFormatter) + ".M" + date.format(monthFormatter));
        }
        return result;
    }

    /**
     * 获取当前日期
     */
    public static Date getCurrentShortDate() {
        // The current time comes from the platform's TimeServiceHelper rather than the JVM clock.
        return getShortDate(TimeServiceHelper.now());
    }

    /**
     * 获取下一个日期
     */
    public static Date getNextShortDate() {
        return getNextShortDate(TimeServiceHelper.now());
    }

    /**
     * 获取下一日期
     */
    public static Date getNextShortDate(Date currentDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Calendar.add rolls over month and year, so 31 December gives 1 January of the next year
        // at midnight.
        calendar.add(Calendar.DATE, 1);
        return getShortDate(calendar);
    }

    /**
     * 获取上个月的日期
     */
    public static Date getLastMonthShortDate(Date currentDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Calendar.add clamps the day to the shorter month, so 31 March gives the last day of
        // February at midnight.
        calendar.add(Calendar.MONTH, -1);
        return getShortDate(calendar);
    }

    /**
     * 获取精简的当前日期
     */
    public static Date getShortDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return getShortDate(calendar);
    }

    /**
     * 设置时间成 0
     */
    public static Date getShortDate(Calendar calendar) {
        // This mutates the caller's Calendar in place, zeroing the time in the Calendar's own time
        // zone, and returns that instant.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 按单位转换数据
     */
    public static void covertRowsByAmountUnit(String amountUnitStr, List<Object[]> dataindex,  List<Object[]> rows, DynamicObject fafDataService) {
        // A blank or "null" unit, or "1", means the values stay as returned.
        if (StringUtils.isBlank(amountUnitStr) || "null".equals(amountUnitStr) || "1".equals(amountUnitStr)) {
           return;
        }
        // Maps each column id (the first element of a dataindex entry) to its position; a repeated
        // id keeps the last position.
        Map<String,Integer> colIndexMap = new HashMap<>(4);
        if (dataindex !=null) {
            for (int i = 0; i < dataindex.size(); i++) {
                Object[] fieldInfo = dataindex.get(i);
                String displayName = (String) fieldInfo[0];
                colIndexMap.put(displayName,i);
            }
        }

        // These three ids locate the type, value and key cells in every row; the row loop below
        // indexes rows with them directly.
        Integer indexColIndex = colIndexMap.get("index_valuetype");
        Integer indexVal = colIndexMap.get("index_value");
        Integer indexPk = colIndexMap.get("index_pk");
        // A non-numeric unit throws here, and the exception reaches the catch in
        // getDataServiceData.
        BigDecimal amountUnit = new BigDecimal(amountUnitStr);
        // The numeric comparison also catches forms such as "1.00" that the text check above lets
        // through.
        if (amountUnit.compareTo(BigDecimal.ONE)==0) {
            return;
        }
        // 只转换单位为金额的财务指标
        List<String> indexList = new ArrayList<>(8);
        List<Long> indexIdList = new ArrayList<>(8);
        DynamicObject dynamicObject = fafDataService.getDynamicObject("indexmodel");
        if (dynamicObject == null) {
            logger.info("dynamicObject=null");
            return;
        }
        DynamicObject indexmodelDy = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dynamicObject.getLong("id")), "psa_indexmodel");
        if (indexmodelDy ==null) {
            return;
        }
        // All index ids are loaded in one batch, then each entry is checked against its loaded
        // index.
        DynamicObjectCollection indexDyCollection = indexmodelDy.getDynamicObjectCollection("indexentry");
        if (indexDyCollection != null) {
            Map<Object, DynamicObject> fasindexMap = new HashMap<>(2);
            List<Long> ids = new ArrayList<>(4);
            for (DynamicObject object : indexDyCollection) {
                ids.add(object.getLong("index_id"));
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            fasindexMap = BusinessDataServiceHelper.loadFromCache("psa_fasindex"
                    , "id,name,number,unitcategory,valuecategory"
                    , qFilter.toArray());
            for (DynamicObject object : indexDyCollection) {
                DynamicObject fasindexDy = fasindexMap.get(object.getLong("index_id"));
                String unitcategory = fasindexDy.getString("unitcategory");
                String valuecategory = fasindexDy.getString("valuecategory");
                // 单位类型为1、值类型为0的指标才需要转换
                if (!"1".equals(unitcategory) || !"0".equals(valuecategory)) {
                    continue;
                }
                indexList.add(fasindexDy.getString("name"));
                indexIdList.add(fasindexDy.getLong("id"));
            }
        }

        if (rows == null) {
            return;
        }

        // Only rows whose index_valuetype cell is "00" are considered, and null values are
        // skipped. index_pk is matched first as a name string, then as a Long id.
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            String firstColumnValue = String.valueOf(row[indexColIndex]);
            String secondColumnValue = String.valueOf(row[indexPk]);
            if (!"00".equals(firstColumnValue)) {
                continue;
            }
            String name = secondColumnValue;
            if (indexList.contains(name)) {
                if (null == row[indexVal]) {
                    continue;
                }
                BigDecimal value = new BigDecimal(String.valueOf(row[indexVal]));
                // Dividing keeps two decimals, rounding half up: 1234567 with unit 10000 becomes
                // 123.46, written back into the row as a BigDecimal.
                BigDecimal result = value.divide(amountUnit, 2, RoundingMode.HALF_UP);
                row[indexVal] = result;
            }else if(row[indexPk] instanceof Long && indexIdList.contains(((Long) row[indexPk]))) {
                if (null == row[indexVal]) {
                    continue;
                }
                BigDecimal value = new BigDecimal(String.valueOf(row[indexVal]));
                BigDecimal result = value.divide(amountUnit, 2, RoundingMode.HALF_UP);
                row[indexVal] = result;
            }
        }

    }
}
