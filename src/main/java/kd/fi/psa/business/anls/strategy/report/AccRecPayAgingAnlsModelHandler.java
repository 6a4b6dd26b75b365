/*
 * Buckets receivable or payable balances into five aging bands by checking each row's due date
 * against thresholds derived from a report end date. From these bands it builds table rows,
 * drill-down filters and chart data. initDateGroup must run first, because it fills the
 * date1–date4 fields that buildMap, groupHandler and buildData read; getValues and buildData call
 * it themselves. Per-org maps built by buildMap and groupHandler are rolled up the org tree by
 * dataHandler, which also writes the ratio values. getValues flattens each map into an array in
 * getColumnKeys order, while buildData totals all rows into five chart rows.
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
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.helper.anls.QFilterUtils;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;
import kd.fi.psa.common.util.DateUtils;

/**
 * 应收/应付账龄
 *
 */
public class AccRecPayAgingAnlsModelHandler extends AccRecPayAnlsModelHandler {

    /**
     * Band boundaries set by initDateGroup: three, two and one year before the end date, and 180
     * days before it. They stay null until initDateGroup runs, so classifying a row before that
     * would fail in compareTo.
     */
    private Date date1 = null;
    private Date date2 = null;
    private Date date3 = null;
    private Date date4 = null;

    /**
     * Pairs each band amount key with the key of its share of the total. getValues searches the
     * values here to find the amount behind a missing ratio column, and calValue uses it to name
     * the ratio it writes.
     */
    private Map<String, String> groupMap = ImmutableMap.of("amount1", "ratio1", "amount2", "ratio2", "amount3", "ratio3", "amount4", "ratio4", "amount5", "ratio5");

    /**
     * Stores the enum that getWlglywlx and getColumns use to choose between receivable and
     * payable.
     */
    public AccRecPayAgingAnlsModelHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    /**
     * The receivable aging enum maps to the AR transaction type value; any other enum, payable
     * aging included, maps to AP.
     */
    @Override
    String getWlglywlx() {
        if (AnlsCommonTypeEnum.RECEIVABLE_AGING_DISTRIBUTION == anlsCommonTypeEnum) {
            return AnlsCommonTypeEnum.BISITRANSTYPE_AR.getValue();
        } else {
            return AnlsCommonTypeEnum.BISITRANSTYPE_AP.getValue();
        }
    }

    /**
     * Every column key starts with a null caption. Only list_org and totalamount get text, and the
     * total's caption depends on the enum.
     */
    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(getColumnKeys().length);
        for (String columnKey : getColumnKeys()) {
            map.put(columnKey, null);
        }
        map.put("list_org", new LocaleString("单位名称"));
        if (getEnum() == AnlsCommonTypeEnum.RECEIVABLE_AGING_DISTRIBUTION) {
            map.put("totalamount", new LocaleString("应收账款合计"));
        } else {
            map.put("totalamount", new LocaleString("应付账款合计"));
        }
        return map;
    }

    /**
     * Builds a fresh map for one row. The band is the first threshold, checked oldest first, that
     * the due date falls strictly before. For example, a due date 200 days before the end date is
     * not before date1, date2 or date3 (one year back) but is before date4 (180 days back), so it
     * lands in amount2. Due dates on or after date4 go to amount1.
     */
    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>(16);
        String orgId = next.getString("rowid");
        BigDecimal amount = next.getBigDecimal("current_period");

        mapItem.put("rowid", orgId);
        mapItem.put("list_org", Long.valueOf(orgId));
        mapItem.put("totalamount", amount);
        Date dqr = next.getDate("duedate");

        if (dqr.compareTo(date1) < 0) {
            mapItem.put("amount5", amount);
        } else if (dqr.compareTo(date2) < 0) {
            mapItem.put("amount4", amount);
        } else if (dqr.compareTo(date3) < 0) {
            mapItem.put("amount3", amount);
        } else if (dqr.compareTo(date4) < 0) {
            mapItem.put("amount2", amount);
        } else {
            mapItem.put("amount1", amount);
        }
        return mapItem;
    }

    /**
     * Adds one more row into an existing org map instead of creating a new one. Zero balances
     * return before totalamount is touched. Stored values are read back through toString, so any
     * numeric type works. For example, amount3=100 plus a row of 50 in the one-to-two-year band
     * gives amount3=150 and raises totalamount by 50.
     */
    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        BigDecimal totalAmount = next.getBigDecimal("current_period");
        if (totalAmount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal lastTotalAmount = new BigDecimal(map.getOrDefault("totalamount", BigDecimal.ZERO).toString());
        BigDecimal curTotalAmount = totalAmount.add(lastTotalAmount);
        map.put("totalamount", curTotalAmount);

        Date dqr = next.getDate("duedate");
        // Stays zero when the band key is absent, so a band's first amount is stored unchanged.
        BigDecimal defaulValue = BigDecimal.ZERO;
        if (dqr.compareTo(date1) < 0) {
            if (map.containsKey("amount5")) {
                defaulValue = new BigDecimal(map.get("amount5").toString());
            }
            map.put("amount5", totalAmount.add(defaulValue));
        } else if (dqr.compareTo(date2) < 0) {
            if (map.containsKey("amount4")) {
                defaulValue = new BigDecimal(map.get("amount4").toString());
            }
            map.put("amount4", totalAmount.add(defaulValue));
        } else if (dqr.compareTo(date3) < 0) {
            if (map.containsKey("amount3")) {
                defaulValue = new BigDecimal(map.get("amount3").toString());
            }
            map.put("amount3", totalAmount.add(defaulValue));
        } else if (dqr.compareTo(date4) < 0) {
            if (map.containsKey("amount2")) {
                defaulValue = new BigDecimal(map.get("amount2").toString());
            }
            map.put("amount2", totalAmount.add(defaulValue));
        } else {
            if (map.containsKey("amount1")) {
                defaulValue = new BigDecimal(map.get("amount1").toString());
            }
            map.put("amount1", totalAmount.add(defaulValue));
        }
    }

    @Override
    public Set<String> getHyperLinkKey() {
        return Sets.newHashSet("amount1", "amount2", "amount3", "amount4", "amount5", "totalamount");
    }

    /**
     * After the parent's filters, adds an inclusive due-date range that matches the clicked
     * column. startDate stays null for amount5 and totalamount, so they get only an upper bound:
     * three years back for amount5, the end date for totalamount.
     */
    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        String fieldName = hyperLinkClickEvent.getFieldName();
        Date endDate = (Date) model.getValue("enddate");
        Date startDate = null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        if (fieldName.equals("amount1")) {//180以内
            cal.add(Calendar.DAY_OF_YEAR, -180);
            startDate = cal.getTime();
        }
        // cal is moved back one year for the start, so a second calendar computes the 180-day
        // upper bound from the original end date.
        if (fieldName.equals("amount2")) {//180-1年
            cal.add(Calendar.YEAR, -1);
            startDate = cal.getTime();
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(endDate);
            cal2.add(Calendar.DAY_OF_YEAR, -180);
            endDate = cal2.getTime();
        }
        // cal is reused: it moves back two years for the start, then forward one year for the end,
        // giving the span from two years back to one year back.
        if (fieldName.equals("amount3")) {//1-2年
            cal.add(Calendar.YEAR, -2);
            startDate = cal.getTime();
            cal.add(Calendar.YEAR, 1);
            endDate = cal.getTime();
        }
        if (fieldName.equals("amount4")) {//2-3年
            cal.add(Calendar.YEAR, -3);
            startDate = cal.getTime();
            cal.add(Calendar.YEAR, 1);
            endDate = cal.getTime();
        }
        if (fieldName.equals("amount5")) {//3年以上
            cal.add(Calendar.YEAR, -3);
            endDate = cal.getTime();
        }
        if (startDate != null) {
            param.getCustomFilter().add(new QFilter("duedate", ">=", startDate));
        }
        param.getCustomFilter().add(new QFilter("duedate", "<=", endDate));
    }

    /**
     * Rebuilds the thresholds from the request's end date. It then appends two filters to the
     * request's own custom filter list, keeping rows due on or before the end date with a non-zero
     * balance. try-with-resources closes the data set once calculate has built the maps for the
     * selected org.
     */
    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object extra) {

        final Map<String, Object> customParam = reportQueryParam.getCustomParam();
        initDateGroup((Date) customParam.get("enddate"));
        // Defaults to one, so amounts pass through unscaled when no unit is given.
        BigDecimal amountUnit = BigDecimal.ONE;
        if (customParam.containsKey("amountunit")) {
            amountUnit = new BigDecimal(customParam.get("amountunit").toString());
        }
        final Long orgId = (Long) customParam.get("org");
        String[] columnKeys = getColumnKeys();

        List<QFilter> customFilter = reportQueryParam.getCustomFilter();
        customFilter.add(new QFilter("duedate", "<=", (Date) customParam.get("enddate")));
        customFilter.add(new QFilter("current_period", "!=", 0));

        DataSet queryDataSet = getDataSet(customFilter.toArray(new QFilter[0]));
        try (DataSet ds0 = queryDataSet) {
            Map<String, Map<String, Object>> calculate = calculate(queryDataSet, Collections.singletonList(orgId), customParam);

            Collection<Object[]> returnValue = new ArrayList<>(calculate.size());
            for (Map<String, Object> map : calculate.values()) {
                if (map == null) {
                    continue;
                }
                // Fills one slot per key in getColumnKeys order, so the array lines up with
                // getColumnTypes index for index.
                Object[] objects = new Object[columnKeys.length];
                for (int i = 0; i < columnKeys.length; i++) {
                    String key = columnKeys[i];
                    // Nodes never linked to a parent get pid "0" and isgroupnode false.
                    if ("pid".equals(key) && !map.containsKey("pid")) {
                        objects[i] = "0";
                    } else if ("isgroupnode".equals(key) && !map.containsKey("isgroupnode")) {
                        objects[i] = false;
                    } else {
                        // ratio字段
                        if (!map.containsKey(key) || groupMap.containsValue(key)) {
                            // A ratio is derived from the org's own raw, unscaled band
                            // amount. For example, amount2=250 with totalamount=1000 gives ratio2
                            // 0.2500. The slot stays null when the band has no amount.
                            Object totalamount = map.get("totalamount");
                            for (Map.Entry<String, String> entry : groupMap.entrySet()) {
                                if (entry.getValue().equals(key)) {
                                    Object value = map.get(entry.getKey());
                                    if (value != null) {
                                        objects[i] = new BigDecimal(value.toString()).divide(new BigDecimal(totalamount.toString()), 4, RoundingMode.HALF_UP);
                                    }
                                }
                            }
                        } else {
                            Object value = map.get(key);
                            if (value != null) {
                                // Band amounts are divided by the unit to two decimals, for
                                // example 123456 with a unit of 1000 gives 123.46. The total is
                                // divided only when the unit is non-zero. Identifiers are copied
                                // through as they are.
                                if (groupMap.containsKey(key) || ("totalamount".equals(key) && amountUnit.compareTo(BigDecimal.ZERO) != 0)) {
                                    objects[i] = new BigDecimal(value.toString()).divide(amountUnit, 2, RoundingMode.HALF_UP);
                                } else {
                                    objects[i] = value;
                                }
                            }
                        }
                    }
                }
                returnValue.add(objects);
            }
            return returnValue;
        }
    }

    /**
     * Merges child map cur into parent map for tree node pNode. On first use the parent takes its
     * org and row id from the node id. The child is linked through pid, and the parent is flagged
     * as a group node.
     */
    @Override
    public void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
        }

        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);

        // 汇总
        calValue(parent, cur, "totalamount", false);
        // The band sums run after totalamount has been added to the parent, so parent ratios
        // divide by a total that already includes this child.
        calValue(parent, cur, "amount1", true);
        calValue(parent, cur, "amount2", true);
        calValue(parent, cur, "amount3", true);
        calValue(parent, cur, "amount4", true);
        calValue(parent, cur, "amount5", true);
    }

    /**
     * Adds cur's value for key into parent, skipping a child value that is zero or absent. With
     * needCal set, it writes the ratio for both maps to four decimals. For example, child
     * amount1=30 with a total of 120 gives ratio1 0.2500; the parent's 50+30=80 over a total of
     * 200 gives 0.4000. A zero total leaves the ratio unwritten.
     */
    private void calValue(Map<String, Object> parent, Map<String, Object> cur, String key, Boolean needCal) {
        if (new BigDecimal(cur.getOrDefault(key, 0).toString()).compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal curAmt = new BigDecimal(cur.getOrDefault(key, 0).toString());
        BigDecimal parAmt = new BigDecimal(parent.getOrDefault(key, 0).toString());
        BigDecimal sumParAmt = parAmt.add(curAmt);
        parent.put(key, sumParAmt);

        // 占比
        if (needCal) {
            if (cur.get("totalamount") != null) {
                BigDecimal totalAmount = new BigDecimal(cur.get("totalamount").toString());
                if (totalAmount.compareTo(BigDecimal.ZERO) != 0 && curAmt.compareTo(BigDecimal.ZERO) != 0) {
                    cur.put(groupMap.get(key), curAmt.divide(totalAmount, 4, RoundingMode.HALF_UP));
                }
            }
            if (parent.get("totalamount") != null) {
                BigDecimal totalAmount = new BigDecimal(parent.get("totalamount").toString());
                if (totalAmount.compareTo(BigDecimal.ZERO) != 0 && sumParAmt.compareTo(BigDecimal.ZERO) != 0) {
                    parent.put(groupMap.get(key), sumParAmt.divide(totalAmount, 4, RoundingMode.HALF_UP));
                }
            }
        }
    }

    /**
     * Column order of the output arrays; getColumnTypes gives each key's type at the same index.
     */
    @Override
    String[] getColumnKeys() {
        return new String[]{"list_org", "pid", "rowid", "isgroupnode", "amount1", "amount2", "amount3", "amount4", "amount5", "ratio1", "ratio2", "ratio3", "ratio4", "ratio5", "totalamount"};
    }

    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType, DataType.BooleanType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.DoubleType, DataType.DoubleType, DataType.DoubleType, DataType.DoubleType, DataType.DoubleType, DataType.BigDecimalType};
    }


    /**
     * Chart fields: group label, amount and percentage, each with its QingFieldType.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"group", ResManager.loadKDString("分组", "", ""), Integer.valueOf(QingFieldType.String.toNumber()), false});
        field.add(new Object[]{"amount", ResManager.loadKDString("金额", "", ""), Integer.valueOf(QingFieldType.Number.toNumber()), false});
        field.add(new Object[]{"rate", ResManager.loadKDString("占比(%)", "", ""), Integer.valueOf(QingFieldType.Number.toNumber()), false});
        return field;
    }

    /**
     * date1 to date3 come from one calendar, moved back three years and then forward a year at a
     * time. date4 uses a separate calendar set 180 days back. For example, with end date E, a due
     * date 18 months before E is not before date2 (E minus two years) but is before date3 (E minus
     * one year), so it falls in amount3.
     */
    public void initDateGroup(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, -3);
        date1 = calendar.getTime();
        calendar.add(Calendar.YEAR, 1);
        date2 = calendar.getTime();
        calendar.add(Calendar.YEAR, 1);
        date3 = calendar.getTime();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date);
        cal2.add(Calendar.DAY_OF_YEAR, -180);
        date4 = cal2.getTime();
    }

    /**
     * Starts from the parent's filters and parses enddate from its string form in the pattern
     * yyyy-MM-dd HH:mm:ss.
     */
    @Override
    protected QFilter[] buildFilter(Map<String, Object> paramMap) {

        QFilter[] qFilters = super.buildFilter(paramMap);

        QFilter qFilter = qFilters[0];
        Object dateObj = paramMap.get("enddate");
        Date endDate = DateUtils.string2ToDate(String.valueOf(dateObj), "yyyy-MM-dd HH:mm:ss");
        if (EmptyUtil.isNoEmpty(endDate)) {
            QFilter periodFilter = new QFilter("duedate", "<=", endDate);
            qFilter = QFilterUtils.joinFilter(qFilter, periodFilter);
        }

        return qFilters;
    }

    /**
     * Chart data: adds every queried row to the total and to one band, then appends five rows to
     * data, newest band first, and returns that list.
     */
    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        Object dateObj = paramMap.get("enddate");
        Date date = DateUtils.string2ToDate(String.valueOf(dateObj), "yyyy-MM-dd HH:mm:ss");
        // Must run before the loop, because the loop classifies rows against the thresholds it
        // sets.
        initDateGroup(date);
        BigDecimal totalAmount = BigDecimal.ZERO, total1 = BigDecimal.ZERO, total2 = BigDecimal.ZERO, total3 = BigDecimal.ZERO, total4 = BigDecimal.ZERO, total5 = BigDecimal.ZERO;
        DataSet queryDataSet = getQueryDataSet(paramMap);
        try (DataSet ds0 = queryDataSet) {
            while (queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Date dqr = next.getDate("duedate");
                BigDecimal amount = next.getBigDecimal("current_period");
                // A null balance counts as zero, so it still adds to neither the total nor any
                // band.
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                }
                totalAmount = totalAmount.add(amount);
                if (dqr.compareTo(date1) < 0) {
                    total5 = total5.add(amount);
                } else if (dqr.compareTo(date2) < 0) {
                    total4 = total4.add(amount);
                } else if (dqr.compareTo(date3) < 0) {
                    total3 = total3.add(amount);
                } else if (dqr.compareTo(date4) < 0) {
                    total2 = total2.add(amount);
                } else {
                    total1 = total1.add(amount);
                }
            }
        }
        BigDecimal amountUnit = paramMap.containsKey("amountunit") ? new BigDecimal(paramMap.get("amountunit").toString()) : BigDecimal.ONE;
        // A zero total would make the share division throw, so that case emits zero rows for all
        // five bands. Otherwise amounts are divided by the unit to two decimals, and shares are
        // rounded to four decimals before multiplying by 100, so 1 of 3 becomes 0.3333 and then
        // 33.3300.
        if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
            data.add(new Object[]{"180天以内", total1.divide(amountUnit, 2, RoundingMode.HALF_UP), total1.divide(totalAmount, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))});
            data.add(new Object[]{"180天至1年", total2.divide(amountUnit, 2, RoundingMode.HALF_UP), total2.divide(totalAmount, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))});
            data.add(new Object[]{"1年至2年", total3.divide(amountUnit, 2, RoundingMode.HALF_UP), total3.divide(totalAmount, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))});
            data.add(new Object[]{"2年至3年", total4.divide(amountUnit, 2, RoundingMode.HALF_UP), total4.divide(totalAmount, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))});
            data.add(new Object[]{"3年以上", total5.divide(amountUnit, 2, RoundingMode.HALF_UP), total5.divide(totalAmount, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))});
        } else {
            data.add(new Object[]{"180天以内", BigDecimal.ZERO, BigDecimal.ZERO});
            data.add(new Object[]{"180天至1年", BigDecimal.ZERO, BigDecimal.ZERO});
            data.add(new Object[]{"1年至2年", BigDecimal.ZERO, BigDecimal.ZERO});
            data.add(new Object[]{"2年至3年", BigDecimal.ZERO, BigDecimal.ZERO});
            data.add(new Object[]{"3年以上", BigDecimal.ZERO, BigDecimal.ZERO});
        }
        return data;
    }
}
