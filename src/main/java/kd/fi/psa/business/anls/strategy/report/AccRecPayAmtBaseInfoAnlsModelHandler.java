/*
 * Builds the receivable or payable balance report per organization: the balance, the overdue
 * amount, the amount due within a month and the overdue rate. Each query row is turned into a map
 * by buildMap or added into an existing map by groupHandler, and dataHandler rolls child org maps
 * up into their tree parent. getValues then turns those maps into table rows, with shares of the
 * root org's totals and scaling by the amount unit, while buildData sums every row into one chart
 * record. The enum passed to the constructor decides the AR or AP transaction type and the column
 * headers, and addHyperLinkFilter narrows drill-down queries by due date.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;
import kd.fi.psa.common.util.DateUtils;

public class AccRecPayAmtBaseInfoAnlsModelHandler  extends  AccRecPayAnlsModelHandler  {

    private static final Log logger = LogFactory.getLog(AccRecPayAmtBaseInfoAnlsModelHandler.class);
    /**
     * Only the keys are read: they mark the three amount columns that getValues divides by the
     * amount unit; the ratio columns are never scaled.
     */
    private Map<String,String> groupMap = ImmutableMap .of("amount1", "ratio1","amount2","ratio2","amount3", "ratio3");
    public AccRecPayAmtBaseInfoAnlsModelHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum=anlsCommonTypeEnum;
    }
    /**
     * Any enum value other than RECEIVABLE_AMT_BASE falls through to the payable transaction type,
     * so the query and drill-down filters built from this value split AR from AP.
     */
    @Override
    String getWlglywlx() {
        //应收
        if (AnlsCommonTypeEnum.RECEIVABLE_AMT_BASE == anlsCommonTypeEnum){
            return AnlsCommonTypeEnum.BISITRANSTYPE_AR.getValue();
        }
        //应付
        return AnlsCommonTypeEnum.BISITRANSTYPE_AP.getValue();
    }

    /**
     * Builds the first map for an org from one row: amount1 is the row's current_period (zero when
     * null), and the same amount also counts toward amount2 or amount3 when the due date fits.
     */
    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>();
        // The query aliases org.id as rowid, so the org id is both the row key and the list_org
        // value; pid "0" makes the row top level until dataHandler re-parents it.
        Long orgId = next.getLong("rowid");
        Date endDate = getEndDate(paramMap);
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", orgId);
        mapItem.put("pid", "0");
        mapItem.put("isgroupnode",false);
        mapItem.put("org", next.get("org.name"));
        mapItem.put("time", next.getDate("time"));
        mapItem.put("wlglywlx", next.get("bisitranstype"));
        BigDecimal amt = next.getBigDecimal("current_period");
        if (amt == null) {
            amt = BigDecimal.ZERO;
        }
        mapItem.put("amount1", amt);

        Date dqr = next.getDate("duedate");
        BigDecimal yuqiamt = BigDecimal.ZERO;
        // The due date must be non-null; a due date strictly before the end date counts the whole
        // amount as overdue.
        if (dqr.compareTo(endDate) < 0) {
            yuqiamt =  yuqiamt.add(amt);
        }
        mapItem.put("amount2", yuqiamt);
        BigDecimal yuqirate = BigDecimal.ZERO;
        // The overdue rate is rounded to 4 places and left at zero when the amount is zero, so
        // division never fails; for example 300 overdue of 1200 gives 0.2500.
        if (!BigDecimal.ZERO.equals(amt)) {
            yuqirate = yuqiamt.divide(amt, 4, RoundingMode.HALF_UP);
        }
        mapItem.put("amountrate", yuqirate);
        long diff = DateUtils.calculateDaysDifference( dqr, endDate);
        BigDecimal oneamt = BigDecimal.ZERO;
        // The amount counts as due within a month only when the day difference DateUtils returns
        // for the due date and end date is from 0 to 30, both ends included.
        if(diff <=30 && diff>=0){
            oneamt = oneamt.add(amt);
        }
        mapItem.put("amount3", oneamt);
        return mapItem;
    }

    /**
     * Adds one more row into a map that buildMap or an earlier call already filled, using the same
     * tests, then recomputes the rate from the running totals instead of averaging rates.
     */
    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        //一个月内到期金额，逾期金额，应收账款余额汇总
        Date endDate = getEndDate(paramMap);
        BigDecimal amt = next.getBigDecimal("current_period");
        if (amt == null) {
            amt = BigDecimal.ZERO;
        }
        // getOrDefault lets this also start a map that has no amounts yet.
        BigDecimal sumAmt = amt.add((BigDecimal) map.getOrDefault("amount1", BigDecimal.ZERO));
        map.put("amount1", sumAmt);

        Date dqr = next.getDate("duedate");
        BigDecimal sumParYuqiamt = (BigDecimal) map.getOrDefault("amount2",BigDecimal.ZERO);
        if (dqr.compareTo(endDate) < 0) {
            sumParYuqiamt =  amt.add(sumParYuqiamt);
        }
        map.put("amount2", sumParYuqiamt);
        BigDecimal yuqirate = BigDecimal.ZERO;
        if (!BigDecimal.ZERO.equals(sumAmt)) {
            yuqirate = sumParYuqiamt.divide(sumAmt, 4, RoundingMode.HALF_UP);
        }
        map.put("amountrate", yuqirate);
        BigDecimal sumOneAmt = (BigDecimal) map.getOrDefault("amount3",BigDecimal.ZERO);
        long diff = DateUtils.calculateDaysDifference( dqr, endDate);
        if(diff <=30 && diff>=0){
            sumOneAmt = amt.add(sumOneAmt);
        }
        map.put("amount3", sumOneAmt);
    }
    /**
     * The end date may arrive as a Date, or as a string from serialized parameters; in that case
     * the cast throws and the string is parsed with the yyyy-MM-dd HH:mm:ss pattern instead.
     */
    private Date getEndDate(Map<String, Object> paramMap) {
        Date endDate = null;
        try {
            endDate = (Date) paramMap.get("enddate");
        } catch (Exception e) {
            endDate = DateUtils.string2ToDate((String.valueOf(paramMap.get("enddate"))), "yyyy-MM-dd HH:mm:ss") ;
        }
        return endDate;
    }
    /**
     * Folds a child org's map into its parent's. The parent's identity comes from the tree node on
     * the first call only, so later children just add to its totals.
     */
    @Override
    public void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        //以组织作为父节点
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid",  pNode.getId());
            parent.put("pid", "0");
            String orgTxt = pNode.getText();
            // The node text is split on spaces and its last token is kept as the org name, so a
            // text such as "1001 Sales" gives "Sales".
            String[] orgArr = orgTxt.split(" ");
            String org = orgArr[orgArr.length - 1];
            parent.put("org", org);
        }
        //子节点的pid指向父节点的id
        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);
        // Values may be BigDecimal or the Integer 0 default, so both go through toString into
        // BigDecimal before adding.
        BigDecimal curAmt = new BigDecimal(cur.getOrDefault("amount1", 0).toString());
        BigDecimal parAmt = new BigDecimal(parent.getOrDefault("amount1", 0).toString());
        BigDecimal sumParAmt = parAmt.add(curAmt);
        parent.put("amount1", sumParAmt);

        BigDecimal curYuqiamt = new BigDecimal(cur.getOrDefault("amount2", 0).toString());
        BigDecimal parYuqiamt = new BigDecimal(parent.getOrDefault("amount2", 0).toString());
        BigDecimal sumParYuqiamt = parYuqiamt.add(curYuqiamt);
        parent.put("amount2", sumParYuqiamt);
        //逾期率
        BigDecimal yuqirate = BigDecimal.ZERO;
        if (!BigDecimal.ZERO.equals(sumParAmt)) {
            yuqirate = sumParYuqiamt.divide(sumParAmt, 4, RoundingMode.HALF_UP);
        }
        parent.put("amountrate", yuqirate);

        BigDecimal curOneamt = new BigDecimal(cur.getOrDefault("amount3", 0).toString());
        BigDecimal parOneamt = new BigDecimal(parent.getOrDefault("amount3", 0).toString());
        BigDecimal sumParOneamt = parOneamt.add(curOneamt);
        parent.put("amount3", sumParOneamt);
    }

    /**
     * Maps column keys to headers. Keys that map to null have no header of their own, while the
     * aginggroup and ratio7 headers are chosen by the enum for AR or AP.
     */
    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", new LocaleString("单位名称"));
        map.put("pid", null);
        map.put("rowid", null);
        map.put("isgroupnode",null);

        if (AnlsCommonTypeEnum.RECEIVABLE_AMT_BASE == anlsCommonTypeEnum) {
            //应收
            map.put("aginggroup1", new LocaleString("应收账款余额"));
            map.put("aginggroup2", new LocaleString("逾期应收账款"));
            map.put("aginggroup3", new LocaleString("一个月内到期应收账款"));
        }else{
            //应付
            map.put("aginggroup1", new LocaleString("应付账款余额"));
            map.put("aginggroup2", new LocaleString("逾期应付账款"));
            map.put("aginggroup3", new LocaleString("一个月内到期应付账款"));
        }
        map.put("amount1", null);
        map.put("amount2", null);
        map.put("amount3", null);
        map.put("ratio1", null);
        map.put("ratio2", null);
        map.put("ratio3", null);
        if ( getEnum()== AnlsCommonTypeEnum.RECEIVABLE_AMT_BASE){
            map.put("ratio7", new LocaleString("应收账款逾期率"));
        }else{
            map.put("ratio7", new LocaleString("应付账款逾期率"));
        }
        return map;
    }
    @Override
    String[] getColumnKeys() {
        return new String[]{"list_org", "pid", "rowid",  "isgroupnode",
                "amount1", "ratio1",
                "amount2", "ratio2",
                "amount3", "ratio3",  "ratio7"};
    }


    /**
     * Types line up by position with getColumnKeys, so adding or reordering a column means
     * changing both arrays together.
     */
    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType,  DataType.BooleanType,
                DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.DoubleType,
                DataType.DoubleType, DataType.DoubleType, DataType.DoubleType};
    }

    /**
     * The amount unit defaults to 1, which leaves the amounts unscaled; any other value divides
     * the amount columns and rounds them to 2 places.
     */
    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        BigDecimal amountUnit = BigDecimal.ONE;
        if (customParam.containsKey("amountunit")) {
            amountUnit = new BigDecimal(customParam.get("amountunit").toString());
        }
        Collection<Object[]> returnValue = new ArrayList<>(16);
        try (DataSet queryDataSet = getQueryDataSet(reportQueryParam,o)) {
            String[] columnKeys = getColumnKeys();
            Long orgId = (Long) customParam.get("org");
            // Only the selected org is passed as a root. The result must hold an entry under that
            // org id's string form, because its totals are the denominators for every ratio
            // column.
            Map<String, Map<String, Object>> calculate = calculate(queryDataSet, Collections.singletonList(orgId), customParam);
            Map<String, Object> rootMap = calculate.get(orgId.toString());
            BigDecimal amount = new BigDecimal(rootMap.get("amount1").toString());
            BigDecimal yuqiamt = new BigDecimal(rootMap.get("amount2").toString());
            BigDecimal oneamt = new BigDecimal(rootMap.get("amount3").toString());
            // Each map gives one row, filled in the order of getColumnKeys; keys a map lacks stay
            // null in that row.
            for (Map<String, Object> map : calculate.values()) {
                Object[] objects = new Object[columnKeys.length];
                for (int i = 0; i < columnKeys.length; i++) {
                    String key = columnKeys[i];
                    if ("ratio7".equals(key)) {
                        objects[i] = map.get("amountrate");
                    } else if ("ratio1".equals(key)) {
                        // Each ratio is the row's share of the root total, worked from unscaled
                        // values; a child with amount1 250 under a root of 1000 gets 0.2500.
                        BigDecimal rate= calValue(map, "amount1", amount);
                        objects[i] = rate;
                    }else if ("ratio2".equals(key)) {
                        BigDecimal rate= calValue(map, "amount2", yuqiamt);
                        objects[i] = rate;
                    }else if ("ratio3".equals(key)) {
                        BigDecimal  rate= calValue(map, "amount3", oneamt);
                        objects[i] = rate;
                    } else if ( map.containsKey(key)) {
                        // Scaling runs after the ratios are taken. With a unit of 10000, an amount
                        // of 12345 shows as 1.23.
                        if (!BigDecimal.ONE.equals(amountUnit) && groupMap.containsKey(key)) {
                            objects[i] = new BigDecimal(map.get(key).toString()).divide(amountUnit, 2, RoundingMode.HALF_UP);
                        } else{
                            objects[i] = map.get(key);
                        }
                    }
                }
                returnValue.add(objects);
            }
        }
        return returnValue;
    }

    /**
     * Returns zero when the root total is zero; otherwise the value at key divided by the root
     * amount, rounded to 4 places.
     */
    private BigDecimal calValue(Map<String, Object> map, String key, BigDecimal rootAmt) {
        BigDecimal  curAmt = new BigDecimal(map.get(key).toString());
        BigDecimal rate = BigDecimal.ZERO;
        if (!BigDecimal.ZERO.equals(rootAmt)) {
            rate = curAmt.divide(rootAmt, 4, RoundingMode.HALF_UP);
        }
        return rate;
    }
    /**
     * Field definitions for the chart record; their order must match the arrays that buildData
     * adds: org, balance, overdue, rate, one-month amount.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"org", ResManager.loadKDString("组织", "", ""), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"amount1", ResManager.loadKDString("账款余额", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"amount2", ResManager.loadKDString("逾期账款总额", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"amountrate", ResManager.loadKDString("账款逾期率", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"amount3", ResManager.loadKDString("一个月内账款", "", ""), QingFieldType.Number.toNumber(), false});
        return field;
    }
    /**
     * Sums every filtered row into one record, using the same overdue and one-month tests as
     * buildMap, and appends it to the given list.
     */
    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        try (DataSet rows =getQueryDataSet(paramMap)) {
            CommonReportServiceHelper.getParamId("bos_org", paramMap);
            Date endDate = getEndDate(paramMap);
            BigDecimal amount1 = BigDecimal.ZERO;
            BigDecimal amount2 = BigDecimal.ZERO;
            BigDecimal amount3 = BigDecimal.ZERO;
            // The org name is never filled in, so the chart record always carries an empty name.
            Object orgName = "";
            while (rows.hasNext()) {
                Row next = rows.next();
                BigDecimal amount = next.getBigDecimal("current_period");
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                }
                amount1 = amount1.add(amount);
                Date dqr = next.getDate("duedate");
                if (dqr.compareTo(endDate) < 0) {
                    amount2 =  amount2.add(amount);
                }
                long diff = DateUtils.calculateDaysDifference( dqr,endDate);
                if(diff <=30 && diff>=0){
                    amount3 = amount3.add(amount);
                }
            }

            BigDecimal amountUnit =  BigDecimal.ONE;
            if(paramMap.containsKey("amountunit")){
                amountUnit =new BigDecimal( paramMap.get("amountunit").toString());
            }
            // The rate is taken from the unscaled totals, so 5000 of 12345 gives 0.4050 for any
            // amount unit.
            BigDecimal yuqirate = BigDecimal.ZERO;
            if (!BigDecimal.ZERO.equals(amount1)) {
                yuqirate = amount2.divide(amount1, 4, RoundingMode.HALF_UP);
            }
            // All three totals are then scaled and rounded to 2 places.
            if (!BigDecimal.ONE.equals(amountUnit)) {
                amount1 = amount1.divide(amountUnit, 2, RoundingMode.HALF_UP);
                amount2 = amount2.divide(amountUnit, 2, RoundingMode.HALF_UP);
                amount3 = amount3.divide(amountUnit, 2, RoundingMode.HALF_UP);
            }
            data.add(new Object[]{orgName, amount1, amount2, yuqirate, amount3});
        }
        return data;
    }

    /**
     * Only the three amount columns can be clicked to drill down.
     */
    @Override
    public Set<String> getHyperLinkKey() {
        return Sets.newHashSet("amount1","amount2","amount3");
    }

    /**
     * 添加超链接过滤条件
     */
    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        // The superclass call has already added the AR or AP transaction type filter; the branches
        // below add due-date limits for the clicked column.
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        String fieldName = hyperLinkClickEvent.getFieldName();
        Date endDate = (Date) model.getValue("enddate");
        //一个月内到期
        if(fieldName.equals("amount3")){
            // The one-month drill-down keeps due dates from the end date to 30 calendar days after
            // it, both ends included.
            Calendar cal=Calendar.getInstance();
            cal.setTime(endDate);
            cal.add(Calendar.DAY_OF_MONTH,+30);
            Date lessDate=cal.getTime();
            param.getCustomFilter().add(new QFilter("duedate", ">=", endDate ));
            param.getCustomFilter().add(new QFilter("duedate", "<=", lessDate ));
        }
        //逾期账款总额
        if(fieldName.equals("amount2")){
            // The overdue drill-down keeps due dates strictly before the end date.
            param.getCustomFilter().add(new QFilter("duedate", "<", endDate ));
        }
    }
}
