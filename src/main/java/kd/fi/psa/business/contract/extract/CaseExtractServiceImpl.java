/*
 * Extracts conl_case bills that have a related contract into psa_conlcaseanaly, making one middle
 * record per analysis period from the bill's month onward. getQFilter runs first for the table and
 * loads the periods into the shared fields, drops future ones and caps the bill date at the end of
 * the current period. initCommonVar then picks the case columns, works out the other party, and
 * joins contract number and pay direction. personalizedAssignment reads the shared period maps to
 * copy each row across the remaining periods.
 */
package kd.fi.psa.business.contract.extract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CaseExtractServiceImpl extends AbstractConcExtractService {

    /**
     * Periods looked up by the Long values of analysisPeriodMap; reloaded on every getQFilter
     * call.
     */
    private Map<Object, DynamicObject> periods;

    /**
     * Keys are compared with yyyyMM strings, so a key such as 202403 stands for a month;
     * getQFilter removes keys later than the current month.
     */
    private Map<Integer, Long> analysisPeriodMap = new HashMap<>(32);

    /**
     * Gives six-digit strings, so a plain string comparison with the integer keys orders months
     * correctly.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");


    /**
     * The CASE expression takes the plaintiff as the other party for lawsuittype 2 or 4 and the
     * defendant otherwise; distinct removes the duplicate rows that multi-valued base data fields
     * produce.
     */
    @Override
    protected DataSet initCommonVar(DataSet sourceBillDataSet) {
        // 选取源单字段、关联合同及对方
        sourceBillDataSet = sourceBillDataSet.select(new String[]{
                        "id", "billno", "org", "billdate", "currency", "lawsuitamount",
                        "relatecontract.srcbillid contractid",
                "case when lawsuittype in ('2','4') then plaintiff.fbasedataid.id else defendant.fbasedataid.id end as otherparty"})
                .distinct();
        Set<Long> contractIds = new HashSet<>(16);
        // Iterates a copy so the data set itself can still be joined below.
        for (Row row : sourceBillDataSet.copy()) {
            if (!ObjectUtils.isEmpty(row.get("contractid"))) {
                contractIds.add(row.getLong("contractid"));
            }
        }

        // With no related contract ids it returns null, so the base class saves no middle records
        // for this run.
        if (ObjectUtils.isEmpty(contractIds)) {
            return null;
        }
        // 查询合同、付款方向
        QFilter qFilter = new QFilter("id", "in", contractIds);
        DataSet conDs = QueryServiceHelper.queryDataSet("getContractData", "mscon_contract",
                "id,billno contractbillno,conttype.paydirect paydirect", new QFilter[]{qFilter}, "");
        // Left join keeps every case, and the filter after it drops cases whose contract was not
        // found.
        sourceBillDataSet = sourceBillDataSet.leftJoin(conDs)
                .on("contractid", "id")
                .select(new String[]{"id", "billno", "org", "billdate", "currency", "lawsuitamount", "contractid",
                        "otherparty"},
                        new String[]{"contractbillno", "paydirect"})
                .finish();

        // 过滤未匹配到合同的数据
        sourceBillDataSet = sourceBillDataSet.filter("contractbillno != null");
        return sourceBillDataSet;
    }

    /**
     * Builds one record per analysis period at or after the bill month; the first period fills the
     * base record, and each later one clones the current record into a new one. Bill month 202402
     * with periods 202401, 202402 and 202403 skips 202401, fills the base record for 202402 and
     * appends a clone for 202403.
     */
    @Override
    protected List<DynamicObject> personalizedAssignment(Row row, DynamicObject middleTableObj) {
        List<DynamicObject> appendMid = new ArrayList<>(4);

        Date billDate = row.getDate("billdate");
        if (ObjectUtils.isEmpty(billDate)) {
            // A missing bill date leaves only the base record, without period fields.
            return appendMid;
        }
        for (Map.Entry<Integer, Long> entry : analysisPeriodMap.entrySet()) {
            // Skips periods earlier than the bill month, for example "202402" against key
            // "202401".
            if (sdf.format(billDate).compareTo(entry.getKey().toString()) > 0) {
                continue;
            }
            // An empty analysisperiod means the base record has not been used yet, so it is filled
            // first and no clone is made.
            if (!ObjectUtils.isEmpty(middleTableObj.get("analysisperiod"))) {
                DynamicObjectType dt = middleTableObj.getDynamicObjectType();
                DynamicObject newMiddleTableObj = new DynamicObject(dt);
                for (IDataEntityProperty property : dt.getProperties()) {
                    String propertyName = property.getName();
                    newMiddleTableObj.set(propertyName, middleTableObj.get(propertyName));
                }
                middleTableObj = newMiddleTableObj;
                appendMid.add(middleTableObj);
            }
            DynamicObject period = periods.get( entry.getValue());
            // 数据可能不在分析期间内，没有查询到会计期间
            if (!ObjectUtils.isEmpty(period)) {
                middleTableObj.set("year", period.get("year"));
                middleTableObj.set("month", period.get("month"));
            }
            middleTableObj.set("analysisperiod", entry.getValue());
            middleTableObj.set("sourcebillid", row.get("id"));
            middleTableObj.set("contractid", row.get("contractid"));
            middleTableObj.set("contractbillno", row.get("contractbillno"));
            middleTableObj.set("paydirect", row.get("paydirect"));
            middleTableObj.set("otherparty", row.get("otherparty"));
        }

        return appendMid;
    }

    @Override
    protected Set<String> getSelectors(Collection<String> fields) {
        // Adds the columns initCommonVar needs for the contract id and the other party.
        Set<String> selectors = super.getSelectors(fields);
        selectors.add("relatecontract.srcbillid");
        selectors.add("lawsuittype");
        selectors.add("plaintiff.fbasedataid.id");
        selectors.add("defendant.fbasedataid.id");
        return selectors;
    }

    @Override
    protected QFilter getQFilter(ConcExtractParam extractParam, String middleTableEntityName) {
        // Called before the source query, so the periods are ready when personalizedAssignment
        // runs.
        this.periods = ContractHelper.getAnalysisPeriod(analysisPeriodMap);

        // 移除晚于当前月份的分析期间
        String nowYmonth = sdf.format(new Date());
        Date endDate = new Date();
        Iterator<Map.Entry<Integer, Long>> iterator = analysisPeriodMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Long> entry = iterator.next();
            Integer ymonth = entry.getKey();
            // In 202405 a key 202406 is removed, and key 202405 sets endDate to that period's end
            // date if the period was found; otherwise endDate stays now.
            if (nowYmonth.compareTo(ymonth.toString()) < 0) {
                iterator.remove();
            } else if (nowYmonth.compareTo(ymonth.toString()) == 0) {
                // 单据日期 小于等于当前月份的会计期间的末期
                DynamicObject period = this.periods.get(entry.getValue());
                if (period!= null) {
                    endDate = period.getDate("enddate");
                }
            }
        }


        // Replaces the base filter, so billstatus is not checked here; cases need a related
        // contract and one of the listed case statuses.
        QFilter filter = new QFilter("relatecontract", "!=", 0L);
        filter.and("modifytime", ">=", extractParam.getBeginDate());
        filter.and("billdate", "<=", endDate);
        filter.and("casestatus", "in", new String[]{"F", "I", "J", "K", "L", "M", "O", "P"});
        return filter;
    }

    @Override
    protected String getExtractEntityName() {
        return "conl_case";
    }

    @Override
    protected List<String> getMiddleTableEntityName() {
        return Collections.singletonList("psa_conlcaseanaly");
    }
}
