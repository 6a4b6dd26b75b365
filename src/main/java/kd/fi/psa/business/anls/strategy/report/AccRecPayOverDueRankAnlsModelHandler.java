/*
 * Builds a ranking of overdue rates for receivables or payables by organization. The enum passed
 * to the constructor picks the receivable or payable variant, which sets the transaction type, the
 * labels and the chart fields. buildMap and groupHandler turn query rows into per-organization
 * maps holding the balance (amount8), the overdue amount (amount7) and the overdue rate, both as a
 * fraction (amountrate) and as a percentage (amountrate4scn); dataHandler adds a child map into
 * its parent tree node. getValues flattens these maps into table rows, buildData turns the direct
 * child organizations into chart rows sorted by rate, and an optional amount unit scales the money
 * columns.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.ext.fi.plugin.ArApConvert.util.EmptyUtils;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;
import kd.fi.psa.common.util.DateUtils;

public class AccRecPayOverDueRankAnlsModelHandler extends AccRecPayAnlsModelHandler {

    /**
     * 按组织分组的hanlder
     */
    public AccRecPayOverDueRankAnlsModelHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        // The inherited enum field decides every receivable/payable branch below, so it must be
        // one of the rank values before any other method is called.
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    // 服务字段映射信息
    // 前端字段：数据查询字段
    private Map<String, String> groupMap = ImmutableMap.of(
            "amount7", // 逾期金额
            "ratio7", // 逾期比例 = 逾期金额/id_amount8发生金额
            "amount8", ""); // 发生金额

    @Override
    String getWlglywlx() {
        // RECEIVABLE_OVERDUE_RATERANK selects the receivable transaction type; any other enum
        // value falls through to the payable one.
        if (AnlsCommonTypeEnum.RECEIVABLE_OVERDUE_RATERANK == anlsCommonTypeEnum) {
            return AnlsCommonTypeEnum.BISITRANSTYPE_AR.getValue();
        } else {
            return AnlsCommonTypeEnum.BISITRANSTYPE_AP.getValue();
        }
    }

    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>();
        // The org id becomes both rowid and list_org, and pid "0" places the new map at the top
        // until dataHandler attaches it to a parent.
        Long orgId = next.getLong("rowid");
        Date endDate = getEndDate(paramMap);

        mapItem.put("rowid", orgId);
        mapItem.put("list_org", orgId);
        mapItem.put("pid", "0");
        mapItem.put("isgroupnode", false);
        mapItem.put("org", next.get("org.name"));
        mapItem.put("time", next.getDate("time"));
        mapItem.put("wlglywlx", next.get("bisitranstype"));

        BigDecimal amt = next.getBigDecimal("current_period");
        if (amt == null) {
            amt = BigDecimal.ZERO;
        }
        mapItem.put("amount8", amt);

        Date dqr = next.getDate("duedate");
        BigDecimal yuqiamt = BigDecimal.ZERO;
        // The whole current_period amount counts as overdue only when the due date is strictly
        // before the end date. A row due on the end date itself adds nothing to amount7.
        if (dqr.compareTo(endDate) < 0) {
            yuqiamt = yuqiamt.add(amt);
        }
        mapItem.put("amount7", yuqiamt);

        BigDecimal yuqirate = BigDecimal.ZERO;
        BigDecimal yuqirate4scn = BigDecimal.ZERO;
        if (!BigDecimal.ZERO.equals(amt)) {
            // Example: amt 500 already overdue gives a rate of 1.0000 and a percentage of
            // 100.0000. A zero balance skips both divisions and leaves both rates at 0.
            yuqirate = yuqiamt.divide(amt, 4, RoundingMode.HALF_UP);
            // Multiplying a scale-6 quotient by 100 leaves two trailing zeros, so setScale(4)
            // without a rounding mode never drops a digit. For example, 1/3 gives 0.333333, then
            // 33.333300, then 33.3333.
            yuqirate4scn = yuqiamt.divide(amt, 6, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)).setScale(4);
        }
        mapItem.put("amountrate", yuqirate);
        mapItem.put("amountrate4scn", yuqirate4scn);
        return mapItem;
    }

    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        Date endDate = getEndDate(paramMap);
        BigDecimal amt = next.getBigDecimal("current_period");
        if (amt == null) {
            amt = BigDecimal.ZERO;
        }
        // Adds this row to the running totals already in map. Missing totals start at zero, so the
        // first row behaves like buildMap.
        BigDecimal sumAmt = amt.add((BigDecimal) map.getOrDefault("amount8", BigDecimal.ZERO));
        map.put("amount8", sumAmt); // 发生金额

        Date dqr = next.getDate("duedate");
        BigDecimal sumParYuqiamt = (BigDecimal) map.getOrDefault("amount7", BigDecimal.ZERO);
        if (dqr.compareTo(endDate) < 0) {
            sumParYuqiamt = amt.add(sumParYuqiamt);
        }
        map.put("amount7", sumParYuqiamt); // 逾期金额

        BigDecimal yuqirate = BigDecimal.ZERO;
        BigDecimal yuqirate4scn = BigDecimal.ZERO;
        // Rates are recomputed from the running sums, not averaged. Example: existing 200 balance
        // with 0 overdue plus a new overdue row of 300 gives 300/500 = 0.6000 and 60.0000.
        if (!BigDecimal.ZERO.equals(sumAmt)) {
            yuqirate = sumParYuqiamt.divide(sumAmt, 4, RoundingMode.HALF_UP);
            yuqirate4scn = sumParYuqiamt.divide(sumAmt, 6, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100))
                    .setScale(4);
        }
        map.put("amountrate", yuqirate);
        map.put("amountrate4scn", yuqirate4scn);
    }

    /**
     * 查询结束日期
     */
    private Date getEndDate(Map<String, Object> paramMap) {
        Date endDate = null;
        try {
            // A non-Date value makes the cast throw, and the value is then parsed as text in the
            // given pattern.
            endDate = (Date) paramMap.get("enddate");
        } catch (Exception e) {
            endDate = DateUtils.string2ToDate(String.valueOf(paramMap.get("enddate")),
                    "yyyy-MM-dd HH:mm:ss");
        }
        return endDate;
    }

    @Override
    public void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        // Only the first child seen for a parent fills in its identity. list_org holds the id as a
        // Long, while rowid keeps the node id string that children use as pid.
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
            parent.put("pid", "0");

            String orgTxt = pNode.getText();
            String[] orgArr = orgTxt.split(" ");
            // The name is the last space-separated token of the node text, so "A01 North" becomes
            // "North".
            String org = orgArr[orgArr.length - 1];
            parent.put("org", org);
        }
        cur.put("pid", parent.get("rowid"));

        parent.put("isgroupnode", true);

        // Values go through toString so that a BigDecimal already stored and the Integer 0 default
        // both convert the same way.
        BigDecimal curAmt = new BigDecimal(cur.getOrDefault("amount8", 0).toString());
        BigDecimal parAmt = new BigDecimal(parent.getOrDefault("amount8", 0).toString());

        BigDecimal sumParAmt = parAmt.add(curAmt); // sum发生金额
        parent.put("amount8", sumParAmt);

        BigDecimal curYuqiamt = new BigDecimal(cur.getOrDefault("amount7", 0).toString());
        BigDecimal parYuqiamt = new BigDecimal(parent.getOrDefault("amount7", 0).toString());

        BigDecimal sumParYuqiamt = parYuqiamt.add(curYuqiamt); // sum逾期金额
        parent.put("amount7", sumParYuqiamt);

        BigDecimal yuqirate = BigDecimal.ZERO;
        BigDecimal yuqirate4scn = BigDecimal.ZERO;
        if (!BigDecimal.ZERO.equals(sumParAmt)) {
            // The parent rate comes from the summed amounts. Example: a parent at 100 with 20
            // overdue plus a child at 300 with 30 overdue gives 50/400 = 0.1250 and 12.5000.
            yuqirate = sumParYuqiamt.divide(sumParAmt, 4, RoundingMode.HALF_UP);
            yuqirate4scn = sumParYuqiamt.divide(sumParAmt, 6, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100))
                    .setScale(4);
        }
        parent.put("amountrate", yuqirate);
        parent.put("amountrate4scn", yuqirate4scn);
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", new LocaleString("单位名称"));
        // pid, rowid and isgroupnode are present as columns but map to null rather than to a
        // label.
        map.put("pid", null);
        map.put("rowid", null);
        map.put("isgroupnode", null);
        if (AnlsCommonTypeEnum.RECEIVABLE_OVERDUE_RATERANK == anlsCommonTypeEnum) {
            map.put("ratio7", new LocaleString("应收账款逾期率")); // 逾期比例 = 逾期金额/　发生金额
            map.put("amount7", new LocaleString("应收账款逾期金额")); // 逾期金额
            map.put("amount8", new LocaleString("应收账款余额")); // 发生金额
        } else {
            map.put("ratio7", new LocaleString("应付账款逾期率"));
            map.put("amount7", new LocaleString("应付账款逾期金额"));
            map.put("amount8", new LocaleString("应付账款余额"));
        }
        return map;
    }

    @Override
    String[] getColumnKeys() {
        // This order is the column order of every row getValues builds, and it must match
        // getColumnTypes index for index.
        return new String[] {"list_org", "pid", "rowid", "isgroupnode", "ratio7", "amount7", "amount8"};
    }

    @Override
    DataType[] getColumnTypes() {
        // ratio7 is declared DoubleType, although getValues fills it with the BigDecimal fraction
        // amountrate.
        return new DataType[] {DataType.StringType, DataType.StringType, DataType.StringType, DataType.BooleanType,
                DataType.DoubleType, DataType.BigDecimalType, DataType.BigDecimalType};
    }

    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();

        BigDecimal amountUnit = BigDecimal.ONE;
        if (customParam.containsKey("amountunit")) {
            // An amount unit of 1 or no amount unit leaves amounts unchanged. Any other value
            // divides the money columns to 2 decimal places, so 12345.678 with a unit of 1000
            // becomes 12.35.
            amountUnit = new BigDecimal(customParam.get("amountunit").toString());
        }

        Collection<Object[]> returnValue = new ArrayList<>(16);

        List<QFilter> customFilter = reportQueryParam.getCustomFilter();
        // Rows whose current_period is zero are removed before the query, so they never enter the
        // totals.
        customFilter.add(new QFilter("current_period", "!=", 0));

        try (DataSet queryDataSet = getDataSet(customFilter.toArray(new QFilter[0]))) {

            String[] columnKeys = this.getColumnKeys();

            // 只从当前组织开始
            Long orgId = (Long)customParam.get("org");
            // Only the organization chosen in the parameters is passed as the root. Each resulting
            // map becomes one table row.
            Map<String, Map<String, Object>> calculate = this.calculate(queryDataSet, Collections.singletonList(orgId), customParam);
            for (Map<String, Object> values : calculate.values()) {
                Object[] objects = new Object[columnKeys.length];
                for (int i = 0; i < columnKeys.length; i++) {
                    String key = columnKeys[i];
                    if ("ratio7".equals(key)) {
                        // The table's ratio7 shows the 4-decimal fraction, not the percentage used
                        // by the chart.
                        objects[i] = values.get("amountrate");
                    } else if (values.containsKey(key)) {
                        // 根据单位换算金额
                        if (!BigDecimal.ONE.equals(amountUnit)
                                && groupMap.containsKey(key)) {
                            objects[i] = new BigDecimal(values.get(key).toString()).divide(amountUnit, 2, RoundingMode.HALF_UP);
                        } else {
                            objects[i] = values.get(key);
                        }
                    }
                }
                // Keys missing from a map leave null in that position of the row.
                returnValue.add(objects);
            }
        }
        return returnValue;
    }

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Each descriptor is key, localized label, Qing field type number and false. The keys org,
        // amountrate4scn and amount7 line up with the positions of the rows that buildData
        // creates.
        field.add(new Object[] {"org", ResManager.loadKDString("组织", "", "", new Object[0]),
                QingFieldType.String.toNumber(), false});

        if (AnlsCommonTypeEnum.RECEIVABLE_OVERDUE_RATERANK == anlsCommonTypeEnum) {
            field.add(new Object[] {"amountrate4scn", ResManager.loadKDString("应收账款逾期率", "", "", new Object[0]),
                    QingFieldType.Number.toNumber(), false});
            field.add(new Object[] {"amount7", ResManager.loadKDString("应收账款逾期金额", "", "", new Object[0]),
                    QingFieldType.Number.toNumber(), false});
        } else {
            field.add(new Object[] {"amountrate4scn", ResManager.loadKDString("应付账款逾期率", "", "", new Object[0]),
                    QingFieldType.Number.toNumber(), false});
            field.add(new Object[] {"amount7", ResManager.loadKDString("应付账款逾期金额", "", "", new Object[0]),
                    QingFieldType.Number.toNumber(), false});
        }
        return field;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        try (DataSet rows = getQueryDataSet(paramMap)) {
            // 获取组织id
            Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
            Map<String, Map<String, Object>> nodeMap = calculate(rows, Collections.singletonList(orgId), paramMap);

            // 获取第一节点数据
            List<TreeNode> childTreeNodes = CommonReportServiceHelper.getDirectChild(orgId);
            // With no direct child organizations, data is returned as it came in, without sorting.
            if (EmptyUtils.isEmpty(childTreeNodes)) {
                return data;
            }
            BigDecimal amountUnit = BigDecimal.ONE;
            if (paramMap.containsKey("amountunit")) {
                amountUnit = new BigDecimal(paramMap.get("amountunit").toString());
            }

            for (TreeNode node : childTreeNodes) {
                String childOrgId = node.getId();
                // Child organizations with no computed map are skipped, and the selected
                // organization itself never gets a row.
                if (!nodeMap.containsKey(childOrgId)) {
                    continue;
                }
                Map<String, Object> mapItem = nodeMap.get(childOrgId);

                // Only the overdue amount is scaled by the unit. The percentage is unitless and is
                // passed through unchanged.
                BigDecimal amount7 = (BigDecimal) mapItem.getOrDefault("amount7", BigDecimal.ZERO); // 逾期金额
                if (!BigDecimal.ONE.equals(amountUnit)) {
                    // 除以换算单位
                    amount7 = amount7.divide(amountUnit, 2, RoundingMode.HALF_UP);
                }
                Object[] dataItem = {
                        mapItem.get("org"), // 公司
                        mapItem.getOrDefault("amountrate4scn", BigDecimal.ZERO), // 占比
                        amount7 // 逾期金额
                };
                data.add(dataItem);
            }
        }

        // 按逾期率倒序排列
        data.sort((o1, o2) -> {
            Object val1 = o1[1];
            Object val2 = o2[1];
            if (val1 instanceof Number && val2 instanceof Number) {
                return ((Comparable)val2).compareTo(val1);
            }
            return 0;
        });

        return data;
    }

    @Override
    public Set<String> getHyperLinkKey() {
        // amount7 is the only column that can be clicked.
        return Sets.newHashSet("amount7");
    }

    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        // The superclass filters are added first, and the due-date condition below is appended
        // after them.
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        param.getFilter();
        String fieldName = hyperLinkClickEvent.getFieldName();

        // 结束日期
        Date endDate = (Date) model.getValue("enddate");

        // 逾期金额对应点击超链接
        if (fieldName.equals("amount7")) {
            hyperLinkClickEvent.getRowData();
            // 到期日早于结束日期
            param.getCustomFilter().add(new QFilter("duedate", "<", endDate));
        }
    }
}
