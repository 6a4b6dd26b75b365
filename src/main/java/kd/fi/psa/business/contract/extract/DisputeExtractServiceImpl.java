/*
 * Extracts dispute registrations linked to a contract into analysis rows, one per analysis period
 * from the registration month up to the current month. getQFilter must run first: it loads the
 * periods, drops future months from analysisPeriodMap and caps registdate at the current period's
 * end date. initCommonVar then joins each dispute to its contract number and pay direction and
 * drops rows whose contract was not found. personalizedAssignment fans each remaining row out
 * across the kept periods, using the instance maps that getQFilter filled.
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

/**
 * 争议登记提取
 *
 */
public class DisputeExtractServiceImpl extends AbstractConcExtractService {

    /**
     * Both maps are filled by getQFilter: periods keyed by period id, analysisPeriodMap from
     * ymonth to period id.
     */
    private Map<Object, DynamicObject> periods;
    private Map<Integer, Long> analysisPeriodMap = new HashMap<>(32);

    /**
     * yyyyMM output compares as a string against ymonth.toString(), which orders months correctly
     * while both have six digits.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");

    @Override
    protected DataSet initCommonVar(DataSet sourceBillDataSet) {
        // Gathers the distinct contract ids; disputes with no related contract add nothing.
        Set<Long> contractIds = new HashSet<>(16);
        for (Row row : sourceBillDataSet.copy()) {
            if (!ObjectUtils.isEmpty(row.get("relatecontract.srcbillid"))) {
                contractIds.add(row.getLong("relatecontract.srcbillid"));
            }
        }
        // With no related contract at all, null is returned instead of a DataSet.
        if (ObjectUtils.isEmpty(contractIds)) {
            return null;
        }
        // 查询合同编号及付款方向
        QFilter qFilter = new QFilter("id", "in", contractIds);
        DataSet conDs = QueryServiceHelper.queryDataSet("getContractData", "mscon_contract",
            "id,billno contractbillno,conttype.paydirect paydirect", new QFilter[] {qFilter},
            "");

        // The left join keeps every dispute and leaves contractbillno and paydirect null where the
        // contract was not found; it also renames the contract id and counterparty columns to
        // contractid and otherparty for personalizedAssignment.
        sourceBillDataSet = sourceBillDataSet.leftJoin(conDs).on("relatecontract.srcbillid", "id")
            .select(
                new String[] {"id", "billno", "org", "registdate", "currency",
                    "disputeamount", "relatecontract.srcbillid contractid", "otherparties.fbasedataid.id otherparty"},
                new String[] {"contractbillno", "paydirect"})
            .finish();
        // 合同不存在，则不需要同步
        sourceBillDataSet = sourceBillDataSet.filter("contractbillno != null");
        return sourceBillDataSet;
    }

    @Override
    protected List<DynamicObject> personalizedAssignment(Row row, DynamicObject middleTableObj) {

        // Holds only the extra copies; the object passed in is filled for the first period
        // processed.
        List<DynamicObject> appendMid = new ArrayList<>(4);

        Date registDate = row.getDate("registdate");
        if (ObjectUtils.isEmpty(registDate)) {
            return appendMid;
        }
        for (Map.Entry<Integer, Long> entry : this.analysisPeriodMap.entrySet()) {
            // 登记月份晚于该分析期间的跳过
            if (this.sdf.format(registDate).compareTo(entry.getKey().toString()) > 0) {
                continue;
            }
            // Once analysisperiod is set, each further period copies every property value into a
            // new object, which is then filled and returned; if analysisperiod was already set on
            // entry, even the first period goes to a copy.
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

            // 分析期间存在
            DynamicObject period = periods.get(entry.getValue());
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
        Set<String> selectors = super.getSelectors(fields);
        selectors.add("relatecontract.srcbillid");
        selectors.add("otherparties.fbasedataid.id");
        return selectors;
    }

    @Override
    protected QFilter getQFilter(ConcExtractParam extractParam, String middleTableEntityName) {
        // Periods are reloaded on each call and analysisPeriodMap is refilled before future months
        // are pruned.
        this.periods = ContractHelper.getAnalysisPeriod(this.analysisPeriodMap);

        // 根据当前日期判断需要提取哪些分析期间数据，分析至当前月
        // 当前月份
        String nowYmonth = this.sdf.format(new Date());
        Date endDate = new Date();
        for (Iterator<Map.Entry<Integer, Long>> iterator =
            this.analysisPeriodMap.entrySet().iterator(); iterator.hasNext();) {

            Map.Entry<Integer, Long> entry = iterator.next();
            Integer ymonth = entry.getKey();
            if (nowYmonth.compareTo(ymonth.toString()) < 0) {
                iterator.remove();
                continue;
            }

            if (nowYmonth.compareTo(ymonth.toString()) == 0) {
                // 登记日期上限取当前分析期间的结束日期
                DynamicObject period = this.periods.get(entry.getValue());
                if (period != null) {
                    endDate = period.getDate("enddate");
                }
            }
        }
        // 相关合同不为空
        QFilter filter = new QFilter("relatecontract", "!=", 0L);
        filter.and("modifytime", ">=", extractParam.getBeginDate());
        filter.and("registdate", "<=", endDate);
        filter.and("disputestatus", "=", "C");
        return filter;
    }

    @Override
    protected String getExtractEntityName() {
        return "conl_disputeregistration";
    }

    @Override
    protected List<String> getMiddleTableEntityName() {
        return Collections.singletonList("psa_conldisputeanaly");
    }
}
