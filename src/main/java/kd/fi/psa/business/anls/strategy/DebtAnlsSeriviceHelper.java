/*
 * Queries debt-analysis loan data for a selected organization and its subordinates. The org id in
 * the parameter map is expanded into subordinate ids, which drive both the query filter and the
 * inner-unit exclusion. Separate helpers read a stored index value for an org and analysis period,
 * and scale amounts by a unit. All of them read the same parameter map.
 */
package kd.fi.psa.business.anls.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;

/**
 * 债务分析数据服务
 */
public class DebtAnlsSeriviceHelper {

    /**
     * 取得所有下级组织，未指定组织时返回空列表
     * @param paramMap 查询参数
     */
    public static List<Long> getAllSubordinateOrgIds(Map<String, Object> paramMap) {
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        // A non-positive org id gives an empty list, which the callers below read as no org
        // restriction rather than as an empty result.
        return  (orgId > 0) ? CommonReportServiceHelper.getAllSubordinateOrgs(orgId) : new ArrayList<Long>(0);
    }

    /**
     * 根据查询条件构造查询过滤对象
     */
    private static QFilter[] buildFilter(Map<String, Object> paramMap) {
        List<QFilter> filters = new ArrayList<>(2);
        List<Long> allSubordinateOrgIds = getAllSubordinateOrgIds(paramMap);
        // Without a chosen org, every organization's bills are queried; the date condition is
        // always added, so the array holds one or two filters.
        if (!allSubordinateOrgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", allSubordinateOrgIds));
        }
        Date currentDate = AnlsDataServiceHelper.getCurrentShortDate();
        // Only bills whose interest start date is today or earlier are kept.
        filters.add(new QFilter("startintdate","<=", currentDate));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 查询数据对象集合
     */
    public static DataSet queryLoanBillDataSet(Map<String, Object> paramMap, String tableNumber) {
        QFilter[] qFilters = buildFilter(paramMap);
        // org.id is aliased as rowid and org.name as orgname, so consumers of the DataSet read
        // these alias names.
        String selectFields = "id,org.id as rowid,org.name as orgname,duedate,creditortype,creditor,loantype," +
                "notdrawamount,payinterestamount,calculaterateamount,latestrate,notrepayamount";
        return QueryServiceHelper.queryDataSet("fi.psa.DebtAnlsSeriviceHelper", tableNumber, selectFields, qFilters, null);
    }

    /**
     * 查询数据对象集合(排除内部单位)
     */
    public static DataSet queryLoanBillDataSetExcludeInnerUnit(Map<String, Object> paramMap, String tableNumber) {
        DataSet dataSet = queryLoanBillDataSet(paramMap, tableNumber);
        // The subordinate list is looked up again here; when no org is chosen it is empty and no
        // row is excluded.
        List<Long> allSubordinateOrgIds = getAllSubordinateOrgIds(paramMap);
        return dataSet.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String creditorType = row.getString("creditortype");
                String creditor = row.getString("creditor");
                // A row is dropped only when its type is innerunit and its non-empty creditor,
                // parsed as a long, is one of the selected subordinate orgs; a non-numeric
                // creditor makes Long.valueOf throw NumberFormatException.
                if (!"innerunit".equals(creditorType)) {
                    return true;
                }
                if (creditor == null || creditor.isEmpty()) {
                    return true;
                }
                return !allSubordinateOrgIds.contains(Long.valueOf(creditor));
            }
        });
    }


    /**
     * 根据组织、分析期间、指标编码、指标值类型查询指标值
     */
    public static BigDecimal getIndexValue(Map<String, Object> paramMap, String tableNumber, String indexNumber, String indexValueType) {
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        Long analysisPeriodId = CommonReportServiceHelper.getParamId("psa_analysisperiod", paramMap);
        // Both ids must be positive; otherwise, or when no matching record is found, zero is
        // returned rather than null.
        if (orgId > 0 && analysisPeriodId > 0 ) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("org", "=", orgId),
                    new QFilter("analysisperiod", "=", analysisPeriodId),
                    new QFilter("index_pk.number", "=", indexNumber),
                    new QFilter("index_valuetype", "=", indexValueType)
            };
            DynamicObject indexObject = BusinessDataServiceHelper.loadSingleFromCache(tableNumber, "index_value", qFilters);
            if (null != indexObject) {
                return indexObject.getBigDecimal("index_value");
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 金额按单位换算，结果保留2位小数（四舍五入）
     */
    public static BigDecimal amountUnitConversion(Map<String, Object> paramMap, BigDecimal amount) {
        // A missing amountunit defaults to 1, so the amount is only rounded: 12345.678 with unit
        // 10000 gives 1.23, and with no unit gives 12345.68; a unit of 0 makes divide throw
        // ArithmeticException.
        Object amountUnit = paramMap.get("amountunit") == null ? "1" : paramMap.get("amountunit");
        return amount.divide(new BigDecimal(amountUnit.toString()), 2, RoundingMode.HALF_UP);
    }
}
