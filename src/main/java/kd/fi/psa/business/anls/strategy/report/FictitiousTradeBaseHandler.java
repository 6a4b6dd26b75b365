/*
 * Supplies shared query logic for reports on trades in the risk-trade analysis model whose result
 * falls in a set chosen by the subclass. Filters reach the query by two paths. beforeQuery turns
 * the form's date range and the getSXJG results into QFilters on the query parameter. buildFilter
 * derives the same kinds of filters, plus an organization subtree, from a plain parameter map.
 * Both paths end in getDataSet, which reads one fixed column list from the model's table.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.business.helper.anls.QFilterUtils;
import kd.fi.psa.common.util.DateUtils;

/**
 * @Description 虚假交易报表处理逻辑基类
 */
public abstract class FictitiousTradeBaseHandler extends AnlsModelCommonHandler {

    /**
     * Stored values of the result field; subclasses pick from these in getSXJG.
     */
    protected static final String ysxjjy = "suspect_trade";// 有嫌疑虚假交易

    protected static final String xjjy = "sham_trade";// 虚假交易

    protected static final String zcjy = "normal_trade";// 正常交易


    /**
     * Returns the result values a report includes; an empty list skips the result filter in
     * beforeQuery and buildFilter, while addHyperLinkFilter adds the in filter regardless.
     */
    abstract List<String> getSXJG();

    @Override
    String getModelNumber() {
        return "risktrade";
    }

    @Override
    protected void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        // Base filters run first, then the drill-down is narrowed to trades from the form's start
        // date on and to the same result set as the summary row.
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        FilterInfo filter = param.getFilter();
        Object value = model.getValue("startdate");
        filter.addFilterItem("startdate", value, ">=");
        List<String> sxjg = getSXJG();
        param.getCustomFilter().add(new QFilter("result", "in", sxjg));
    }

    @Override
    public Map<String, Object> getFilterControlMap(ReportShowParameter param) {
        Map<String, Object> returnMap = new HashMap<>(4);
        Map<String, Object> customParams = param.getCustomParams();
        Long orgId = null;
        if (customParams.containsKey("org")) {
            // The org parameter arrives as JSON array text and only its first id is kept, so [5,7]
            // yields 5; an empty array makes get(0) throw.
            List<Object> orgIdList = (List<Object>) SerializationUtils.fromJsonString(customParams.get("org").toString(), List.class);
            orgId = Long.valueOf(orgIdList.get(0).toString());
        }
        Date startDate = null;
        if (customParams.containsKey("startdate")) {
            // Dates must match the yyyy-MM-dd HH:mm:ss pattern; an absent key leaves that map
            // entry null.
            startDate = DateUtils.string2ToDate(customParams.get("startdate").toString(), "yyyy-MM-dd HH:mm:ss");
        }
        Date endDate = null;
        if (customParams.containsKey("enddate")) {
            endDate = DateUtils.string2ToDate(customParams.get("enddate").toString(), "yyyy-MM-dd HH:mm:ss");
        }
        String amountUnit = null;
        if (customParams.containsKey("amountunit")) {
            amountUnit = customParams.get("amountunit").toString();
        }
        returnMap.put("org", orgId);
        returnMap.put("startdate", startDate);
        returnMap.put("enddate", endDate);
        returnMap.put("amountunit", amountUnit);
        // type carries the analysis type enum held in the inherited anlsCommonTypeEnum field, set
        // by the subclass constructor.
        returnMap.put("type", anlsCommonTypeEnum.getValue());
        return returnMap;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam, IDataModel model) {
        // Base filters are added first; both tradingtime bounds are inclusive and are also stored
        // in customParam so later query steps can read them.
        super.beforeQuery(queryParam, model);
        List<QFilter> customFilter = queryParam.getCustomFilter();
        Map<String, Object> customParam = queryParam.getCustomParam();
        // 开始日期
        Date startDate = (Date) model.getValue("startdate");
        if (Objects.nonNull(startDate)) {
            // 中间参数 -> key=开始日期
            customParam.put("startdate", startDate);
            customFilter.add(new QFilter("tradingtime", ">=", startDate));
        }
        Date endDate = (Date) model.getValue("enddate");
        if (Objects.nonNull(endDate)) {
            // 中间参数 -> key=结束日期
            customParam.put("enddate", endDate);
            customFilter.add(new QFilter("tradingtime", "<=", endDate));
        }
        List<String> sxjg = getSXJG();
        if (EmptyUtil.isNoEmpty(sxjg)) {
            customParam.put("result", getSXJG());
            customFilter.add(new QFilter("result", "in", getSXJG()));
        }
    }

    /**
     * Map-based path for callers without a ReportQueryParam; getDataSet receives null when
     * buildFilter finds no condition.
     */
    protected DataSet getQueryDataSet(Map<String, Object> paramMap) {
        QFilter[] qFilters = buildFilter(paramMap);
        return getDataSet(qFilters);
    }

    /**
     * Uses whatever filters have built up on the parameter's custom filter list, such as those
     * added by beforeQuery.
     */
    protected DataSet getQueryDataSet(ReportQueryParam paramMap) {
        List<QFilter> customFilter = paramMap.getCustomFilter();
        return getDataSet(customFilter.toArray(new QFilter[0]));
    }

    protected DataSet getDataSet(QFilter[] qFilters) {
        String tableNum = getAnlsModelTableNumber();
        // org.id is aliased to rowid so subclasses can key rows by organization; every subclass
        // shares this select list, so a column removed here disappears from all of them.
        return QueryServiceHelper
                .queryDataSet(
                        "fictitioustrade_query",
                        tableNum,
                        "id,org.id as rowid,org.name,account.name,tradingtime,result,mainobject.id,mainobject.name,typename,counterparty,tradingamount",
                        qFilters, "");
    }

    protected QFilter[] buildFilter(Map<String, Object> paramMap) {
        // 基础数据过滤
        QFilter qFilter = null;
        List<String> sxjg = getSXJG();
        if (EmptyUtil.isNoEmpty(sxjg)) {
            qFilter = new QFilter("result", "in", sxjg);
        }
        // 查询条件过滤
        // 1.组织过滤
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        // A positive org id widens the filter to that organization and all of its subordinates, as
        // returned by CommonReportServiceHelper.
        if (orgId > 0) {
            List<Long> allSubordinateOrgs = CommonReportServiceHelper.getAllSubordinateOrgs(orgId);
            QFilter orgFilter = new QFilter("org", "in", allSubordinateOrgs);
            qFilter = QFilterUtils.joinFilter(qFilter, orgFilter);
        }
        // 2.时间过滤
        Object startDateObj = paramMap.get("startdate");
        // A missing key becomes the text "null" before parsing; the filter is added only when
        // parsing yields a date.
        Date startDate = DateUtils.string2ToDate(String.valueOf(startDateObj), "yyyy-MM-dd HH:mm:ss");
        if (EmptyUtil.isNoEmpty(startDate)) {
            QFilter periodFilter = new QFilter("tradingtime", ">=", startDate);
            qFilter = QFilterUtils.joinFilter(qFilter, periodFilter);
        }
        Object dateObj = paramMap.get("enddate");
        Date endDate = DateUtils.string2ToDate(String.valueOf(dateObj), "yyyy-MM-dd HH:mm:ss");
        if (EmptyUtil.isNoEmpty(endDate)) {
            QFilter periodFilter = new QFilter("tradingtime", "<=", endDate);
            qFilter = QFilterUtils.joinFilter(qFilter, periodFilter);
        }
        // Returns null rather than an empty array when no result, org or date condition was
        // produced.
        return qFilter == null ? null : qFilter.toArray();
    }
}
