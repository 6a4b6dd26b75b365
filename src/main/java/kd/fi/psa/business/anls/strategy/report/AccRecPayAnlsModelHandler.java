/*
 * Provides the querying that the AR and AP balance reports share: each subclass supplies the
 * transaction type through getWlglywlx, and every query and drill-down is filtered by it. The
 * report path runs beforeQuery, which stores the end date and adds filters, and then
 * getQueryDataSet(ReportQueryParam, Object), which uses those filters. The chart path calls
 * getQueryDataSet(Map), which builds its filters from a parameter map through buildFilter. Both
 * paths end in getDataSet, which selects a fixed field list with org.id aliased as rowid.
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
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.business.helper.anls.QFilterUtils;
import kd.fi.psa.common.util.DateUtils;

public abstract class AccRecPayAnlsModelHandler extends  AnlsModelCommonHandler {

    abstract String getWlglywlx();
    @Override
    String getModelNumber() {
        return  "trans_analysis";
    }

    @Override
    protected void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        String wlglywlx = getWlglywlx();
        param.getCustomFilter().add(new QFilter("bisitranstype", "=", wlglywlx));
    }

    @Override
    public Map<String, Object> getFilterControlMap(ReportShowParameter param) {
        Map<String, Object> returnMap = new HashMap<>(4);
        Map<String, Object> customParams = param.getCustomParams();
        Long orgId = null;
        if (customParams.containsKey("org")) {
            // The org parameter is a JSON list, and only its first id is used.
            List<Object> orgIdList = (List<Object>) SerializationUtils.fromJsonString(customParams.get("org").toString(), List.class);
            orgId = Long.valueOf(orgIdList.get(0).toString());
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
        returnMap.put("enddate", endDate);
        returnMap.put("amountunit", amountUnit);
        returnMap.put("type", anlsCommonTypeEnum.getValue());
        return returnMap;
    }

    /**
     * The end date is both stored as a parameter and used as a time <= end date filter; with no
     * end date, only the transaction type filter is added.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam, IDataModel model) {
        super.beforeQuery(queryParam, model);
        Date endDate = (Date) model.getValue("enddate");
        if (Objects.nonNull(endDate)) {
            queryParam.getCustomParam().put("enddate", endDate);
            queryParam.getCustomFilter().add(new QFilter("time", "<=", endDate));

        }
        queryParam.getCustomFilter().add(new QFilter("bisitranstype", "=", getWlglywlx()));
        queryParam.getCustomParam().put("bisitranstype", getWlglywlx());
    }


    protected DataSet getQueryDataSet(Map<String, Object> paramMap) {
        QFilter[] qFilters = buildFilter(paramMap);
        return getDataSet(qFilters);
    }

    protected DataSet getQueryDataSet(ReportQueryParam paramMap, Object o) {
        List<QFilter> customFilter = paramMap.getCustomFilter();
        return getDataSet(customFilter.toArray(new QFilter[0]));
    }
    /**
     * The field list must include every column the subclass reads, such as rowid, duedate, time
     * and current_period.
     */
    protected DataSet  getDataSet( QFilter[] qFilters) {
        String tableNum = getAnlsModelTableNumber();
        DataSet rows  = QueryServiceHelper.queryDataSet("anls_common_query", tableNum, "id,org.id as rowid," +
                        "org.name,duedate,supplier.id,supplier.name,time,customer.id,customer.name,bisitranstype,current_period,summary_org",
                qFilters, "");
        return rows;
    }

    /**
     * Rows with a zero current_period are always excluded; an org id above zero widens the org
     * filter to the org and all its subordinates.
     */
    protected QFilter[] buildFilter(Map<String, Object> paramMap) {
        QFilter qFilter = new QFilter("bisitranstype", "=", getWlglywlx());
        qFilter.and(new QFilter("current_period", "!=", 0));

        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        if (orgId > 0L) {
            List<Long> allSubordinateOrgs = CommonReportServiceHelper.getAllSubordinateOrgs(orgId);
            QFilter orgFilter = new QFilter("org", "in",allSubordinateOrgs);
            qFilter = QFilterUtils.joinFilter(qFilter, orgFilter);
        }
        Object dateObj = paramMap.get("enddate");
        // The end date is parsed from the parameter's string form, and the time filter is added
        // only when that parse gives a non-empty date.
        Date endDate = DateUtils.string2ToDate(String.valueOf(dateObj), "yyyy-MM-dd HH:mm:ss");
        if (EmptyUtil.isNoEmpty(endDate)) {
            QFilter periodFilter = new QFilter("time", "<=", endDate);
            qFilter = QFilterUtils.joinFilter(qFilter, periodFilter);
        }

        return qFilter.toArray();
    }

}
