/*
 * Base strategy for the per-indicator report handlers: a subclass supplies only its indicator type
 * through getEnum, and every filter, column list and drill-down here is keyed on that value. The
 * org, period and type filters are read from show parameters, checked, and turned into custom
 * QFilters before the query runs. processRowData and buildData divide money columns by the chosen
 * amount unit, but only for the revenue, profit and labor productivity types. Rows come from
 * "psa_general_receipt", and clicking an actual or target cell opens either the detail data query
 * or the value-tree report for the index behind it.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public abstract class CommonHandler implements IDataStrategy {
    private static final Log log = LogFactory.getLog(CommonHandler.class);
    /**
     * Decimal places kept after dividing by the amount unit; for example, 12345.678 with unit
     * 10000 becomes 1.2346 under HALF_UP.
     */
    private static final int VALUESCALE = 4;

    /**
     * Indicator type served by the subclass. It sets the "type" filter value, the column choice
     * and whether amounts are scaled.
     */
    abstract AnlsCommonTypeEnum getEnum();

    /**
     * Builds the filter panel defaults from custom params. "org" holds a JSON list of ids and only
     * its first element is used, so the list must not be empty when the key is present. Missing
     * keys map to null, while "type" always comes from getEnum.
     */
    @Override
    public Map<String, Object> getFilterControlMap(ReportShowParameter param) {
        Map<String, Object> returnMap = new HashMap<>(4);
        Map<String, Object> customParams = param.getCustomParams();
        Long orgId = null;
        if (customParams.containsKey("org")) {
            List<Object> orgIdList = (List<Object>) SerializationUtils.fromJsonString(
                    customParams.get("org").toString(), List.class);
            orgId = Long.valueOf(orgIdList.get(0).toString());
        }
        Long periodId = null;
        if (customParams.containsKey("period")) {
            periodId = Long.valueOf(customParams.get("period").toString());
        }
        String amountUnit = null;
        if (customParams.containsKey("amountunit")) {
            amountUnit = customParams.get("amountunit").toString();
        }
        returnMap.put("org", orgId);
        returnMap.put("period", periodId);
        returnMap.put("amountunit", amountUnit);
        returnMap.put("type", this.getEnum().getValue());
        return returnMap;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // All three filter values must be present; a null for any of them stops the query.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getString("org") == null) {
            return false;
        }
        if (filterInfo.getString("period") == null) {
            return false;
        }
        if (filterInfo.getString("type") == null) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the custom filters from the current model on each query. Clearing them first keeps
     * filters from an earlier query from piling up.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam, IDataModel model) {
        queryParam.getCustomFilter().clear();

        DynamicObject org = (DynamicObject) model.getValue("org");
        if (Objects.nonNull(org)) {
            // A chosen org is widened to all of its subordinate orgs through an "in" filter.
            List<Long> allSubordinateOrgs = CommonReportServiceHelper.getAllSubordinateOrgs(Long.valueOf(org.getLong("id")));
            queryParam.getCustomFilter().add(new QFilter("org", "in", allSubordinateOrgs));
        }

        DynamicObject period = (DynamicObject) model.getValue("period");
        if (Objects.nonNull(period)) {
            queryParam.getCustomFilter().add(new QFilter("period", "=", period.getLong("id")));
        }

        String type = (String) model.getValue("type");
        if (StringUtils.isNotEmpty(type)) {
            // The type goes both into custom params and into a filter.
            queryParam.getCustomParam().put("type", type);
            queryParam.getCustomFilter().add(new QFilter("type", "=", type));
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam, IDataModel model) {
        Iterator<DynamicObject> iterator = rowData.iterator();
        AnlsCommonTypeEnum anEnum = this.getEnum();
        // The model holds the unit as text, for example "10000". Types outside the four money
        // indicators reset it to ONE, but their values are still rounded to VALUESCALE places.
        BigDecimal amountUnit = BigDecimal.ONE;
        String value = (String) model.getValue("amountunit");
        if (StringUtils.isNotEmpty(value)) {
            amountUnit = new BigDecimal(value);
        }
        boolean calculateUnit = AnlsCommonTypeEnum.OPERATING_REVENUE == anEnum
                || AnlsCommonTypeEnum.TOTAL_PROFIT == anEnum
                || AnlsCommonTypeEnum.TOTAL_PROFIT_2 == anEnum
                || AnlsCommonTypeEnum.LABOR_PRODUCTIVITY == anEnum;
        amountUnit = calculateUnit ? amountUnit : BigDecimal.ONE;
        // The other types are the rate types, whose columns FinanceHandler names with "percent".
        String suffix = calculateUnit ? "" : "percent";
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            // Each row's indicator column gets the description from the enum's bridge.
            row.set("list_fasindex", anEnum.getBridge().getDescription());
            row.set("list_actual" + suffix, row.getBigDecimal("list_actual" + suffix).divide(amountUnit, VALUESCALE, RoundingMode.HALF_UP));
            row.set("list_target" + suffix, row.getBigDecimal("list_target" + suffix).divide(amountUnit, VALUESCALE, RoundingMode.HALF_UP));
            // Revenue and total-profit rows leave "list_discrepancy" as it is, in line with
            // getColumnItems, which drops that column for the same two types.
            if (AnlsCommonTypeEnum.OPERATING_REVENUE != anEnum
                    && AnlsCommonTypeEnum.TOTAL_PROFIT != anEnum) {
                row.set("list_discrepancy" + suffix, row.getBigDecimal("list_discrepancy" + suffix).divide(amountUnit, VALUESCALE, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Each entry is {field key, localized caption, Qing field type number, false}. The order must
     * match the order of values that buildData puts into each row array.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"org", ResManager
                .loadKDString("组织", "", ""), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"actual_val", ResManager
                .loadKDString("实际数", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"target_val", ResManager
                .loadKDString("预算数", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"achievement_rate", ResManager
                .loadKDString("达成率", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"contribution", ResManager
                .loadKDString("贡献度", "", ""), QingFieldType.Number.toNumber(), false});
        if (AnlsCommonTypeEnum.OPERATING_REVENUE != this.getEnum()
                && AnlsCommonTypeEnum.TOTAL_PROFIT != this.getEnum()) {
            field.add(new Object[]{"discrepancy_rate", ResManager
                    .loadKDString("差异值", "", ""), QingFieldType.Number.toNumber(), false});
        }
        return field;
    }

    /**
     * Appends rows to the caller's list and returns that same list. Revenue and total-profit rows
     * hold five values; other types add discrepancy_rate as a sixth, scaled like the amounts. For
     * example, actual 2500000 with unit 10000 becomes 250.0000. Rates and contribution are read as
     * doubles and never scaled.
     */
    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        log.info("-------------buildData start------------------");
        QFilter[] qFilters = buildFilter(paramMap);
        AnlsCommonTypeEnum type = this.getEnum();

        // 营业总收入、利润总额 的 差异值
        boolean hasDifference = AnlsCommonTypeEnum.OPERATING_REVENUE == type
                || AnlsCommonTypeEnum.TOTAL_PROFIT == type;

        boolean calculateUnit = AnlsCommonTypeEnum.OPERATING_REVENUE == type
                || AnlsCommonTypeEnum.TOTAL_PROFIT == type
                || AnlsCommonTypeEnum.TOTAL_PROFIT_2 == type
                || AnlsCommonTypeEnum.LABOR_PRODUCTIVITY == type;

        // A present "amountunit" must be numeric text, because the BigDecimal constructor rejects
        // anything else.
        BigDecimal amountUnit = paramMap.containsKey("amountunit") ?
                new BigDecimal((paramMap.get("amountunit").toString())) : BigDecimal.ONE;
        amountUnit = calculateUnit ? amountUnit : BigDecimal.ONE;

        // Results are ordered by contributiondesc and capped at 5000 rows; try-with-resources
        // closes the DataSet.
        try (DataSet rows = QueryServiceHelper.queryDataSet("common_query",
                "psa_general_receipt",
                "org.name,actualvalue actual_val,targetvalue target_val," +
                        "achievementrate achievement_rate,contribution," +
                        "discrepancyrate discrepancy_rate,contributiondesc",
                qFilters, "contributiondesc", 5000);) {
            for (Iterator<Row> it = rows.iterator(); it.hasNext(); ) {
                Row rs = it.next();
                Object[] dataItem;
                if (!hasDifference) {
                    dataItem = new Object[]{rs.getString("org.name"),
                            rs.getBigDecimal("actual_val").divide(amountUnit, VALUESCALE, RoundingMode.HALF_UP),
                            rs.getBigDecimal("target_val").divide(amountUnit, VALUESCALE, RoundingMode.HALF_UP),
                            rs.getDouble("achievement_rate"),
                            rs.getDouble("contribution"),
                            rs.getBigDecimal("discrepancy_rate").divide(amountUnit, VALUESCALE, RoundingMode.HALF_UP)
                    };
                }else {
                    dataItem = new Object[]{rs.getString("org.name"),
                            rs.getBigDecimal("actual_val").divide(amountUnit, VALUESCALE, RoundingMode.HALF_UP),
                            rs.getBigDecimal("target_val").divide(amountUnit, VALUESCALE, RoundingMode.HALF_UP),
                            rs.getDouble("achievement_rate"),
                            rs.getDouble("contribution")
                    };
                }
                data.add(dataItem);
            }
        }
        return data;
    }

    /**
     * Used in place of an org or period filter when none is selected, so the filter array always
     * has three entries. It keeps rows with id >= 0.
     */
    private QFilter getNotQueryFilter() {
        return new QFilter("id", ">=", 0);
    }

    /**
     * An org id above 0 widens to its subordinate orgs through getAllSubordinateOrgs(orgId,
     * false), and a period id above 0 becomes an equality filter. The type filter always applies.
     */
    private QFilter[] buildFilter(Map<String, Object> paramMap) {
        QFilter orgFilter = getNotQueryFilter();
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        if (orgId > 0) {
            // 获取所有下级组织
            List<Long> subordinateOrgs = CommonReportServiceHelper.getAllSubordinateOrgs(orgId,false);
            orgFilter = new QFilter("org", "in", subordinateOrgs);
        }

        QFilter periodFilter = getNotQueryFilter();
        Long periodId = CommonReportServiceHelper.getParamId("psa_analysisperiod", paramMap);
        if (periodId > 0) {
            periodFilter = new QFilter("period", "=", periodId);
        }

        QFilter fasindexFilter = new QFilter("type", "=", this.getEnum().getValue());

        return new QFilter[]{orgFilter, periodFilter, fasindexFilter};
    }

    @Override
    public Set<String> getHyperLinkKey() {
        // hyperLinkClick treats the two "actual" keys as actual values and every other key as
        // target values.
        return Sets.newHashSet("list_actual", "list_target", "list_actualpercent", "list_targetpercent");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent, IDataModel model, IReportView view) {
        // The row must carry "list_org" and the model must hold a period, since both are read
        // without a null check.
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        Long orgId = rowData.getDynamicObject("list_org").getLong("id");
        Long periodId = ((DynamicObject) model.getValue("period")).getLong("id");

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=", periodId);
        QFilter fasindexFilter = new QFilter("type", "=", model.getValue("type"));
        // Finds the single receipt for the clicked org, the selected period and the type, and
        // returns quietly when there is none.
        DynamicObject dy = QueryServiceHelper.queryOne("psa_general_receipt",
                "id,indexmodel.system.id,target.id,target.model.id,target.dimensioncondition_tag,target.category,actual.id,actual.model.id," +
                        "actual.dimensioncondition_tag,actual.category",
                new QFilter[]{orgFilter, periodFilter, fasindexFilter});
        if (Objects.isNull(dy)) return;

        String fieldName = hyperLinkClickEvent.getFieldName();
        boolean isBase = true;
        Long indexId = 0L;
        Long modelId = 0L;
        String complexJson = "";
        Map<String, Object> paramMap = new HashMap<>(8);
        ReportQueryParam param = new ReportQueryParam();
        if (fieldName.equals("list_actual") || fieldName.equals("list_actualpercent")) {
            // 实际
            indexId = dy.getLong("actual.id");
            // A true category opens the value-tree report; false opens the detail data query.
            isBase = !dy.getBoolean("actual.category");
            complexJson = dy.getString("actual.dimensioncondition_tag");
            modelId = dy.getLong("actual.model.id");
        } else {
            // 目标
            indexId = dy.getLong("target.id");
            isBase = !dy.getBoolean("target.category");
            complexJson = dy.getString("target.dimensioncondition_tag");
            modelId = dy.getLong("target.model.id");
        }
        if (isBase) {
            Map<String, Object> complexJsonMap = new HashMap<>(8);
            // The condition is resolved against the clicked index's own model id, and a custom
            // filter is added only when one was built.
            AnlsShowFormHelper.buildFilterCondition(complexJsonMap, complexJson, modelId);
            if (complexJsonMap.containsKey("qFilter")) {
                QFilter qFilter = (QFilter) complexJsonMap.get("qFilter");
                param.getCustomFilter().add(qFilter);
            }

            // paramMap feeds both the report filter items and, through showForm, the opened form's
            // custom params. "org" is passed as a one-element list.
            paramMap.put("anasystem", dy.getLong("indexmodel.system.id"));
            paramMap.put("anamodel", modelId);
            paramMap.put("mulpaperiod", periodId);
            paramMap.put("org", Collections.singletonList(orgId));
            paramMap.put("period", periodId);
            paramMap.forEach((k, v) -> param.getFilter().addFilterItem(k, v));
            param.getCustomParam().put("from_linkquery", "true");
            AnlsShowFormHelper.showForm("psa_data_query", paramMap, param, view);
        } else {
            // The value tree opens only when an enabled mapping exists for the index; otherwise
            // the click does nothing.
            DynamicObject mapping = getIbaServiceMapping(indexId);
            if (Objects.nonNull(mapping)) {
                param.getFilter().addFilterItem("valuetreeschema", mapping.getDynamicObject("valuetreeschema").getPkValue());
                param.getFilter().addFilterItem("org", orgId);
                param.getFilter().addFilterItem("paperiod", periodId);
                AnlsShowFormHelper.showReport("psa_valuetreeanalysis", param, view);
            }
        }
    }

    /**
     * Loads the value-tree mapping whose "index" equals indexId and whose "enable" flag is "1".
     */
    public static DynamicObject getIbaServiceMapping(Object indexId) {
        return BusinessDataServiceHelper.loadSingle("psa_valuetreemapping",
                new QFilter("index", "=", indexId).and("enable", "=", "1").toArray());
    }
}
