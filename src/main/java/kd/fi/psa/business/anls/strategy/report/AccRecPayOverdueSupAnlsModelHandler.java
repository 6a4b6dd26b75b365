/*
 * Builds the overdue receivable or payable report per organization and per customer or supplier,
 * with the side chosen from the analysis type given to the constructor. getValues reads rows due
 * before the end date with a nonzero current-period amount and splits them per partner. It passes
 * each partner's rows to the inherited calculate, which calls buildMap and groupHandler per row
 * and then dataHandler to roll organization totals up the tree. The resulting maps become rows
 * with a parent link, a scaled amount and a share of the root organization's total. buildData
 * separately yields a chart series of overdue amount per partner name, largest first.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.fi.psa.business.helper.anls.QFilterUtils;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;
import kd.fi.psa.common.util.DateUtils;

/**
 * 客户/供应商逾期账款分析模型处理类
 */
public class AccRecPayOverdueSupAnlsModelHandler extends AccRecPayAnlsModelHandler {

    /**
     * Key is the report column holding the partner ("ks" or "gys"); value is the data field prefix
     * ("customer" or "supplier") used for "<prefix>.id" and "<prefix>.name". Set once in the
     * constructor and read by most methods.
     */
    private Pair<String, String> pair;

    /**
     * Only OVERDUE_SUPPLIERS_RECEIVABLE selects the customer side; every other type falls back to
     * suppliers, and the same test drives getWlglywlx and the captions.
     */
    public AccRecPayOverdueSupAnlsModelHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
        if (AnlsCommonTypeEnum.OVERDUE_SUPPLIERS_RECEIVABLE == anlsCommonTypeEnum) {
            pair = new Pair<>("ks", "customer");
        } else {
            pair = new Pair<>("gys", "supplier");
        }
    }

    @Override
    String getWlglywlx() {
        if (AnlsCommonTypeEnum.OVERDUE_SUPPLIERS_RECEIVABLE == anlsCommonTypeEnum) {
            return AnlsCommonTypeEnum.BISITRANSTYPE_AR.getValue();
        }
        return AnlsCommonTypeEnum.BISITRANSTYPE_AP.getValue();
    }

    /**
     * Called by calculate for the first row of a rowid; later rows with that rowid go to
     * groupHandler. rowid holds the organization id as text, so it is also parsed into list_org,
     * and the row's current-period amount seeds totalamount.
     */
    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>(16);
        String orgId = next.getString("rowid");
        BigDecimal amount = next.getBigDecimal("current_period");
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", Long.valueOf(orgId));
        mapItem.put(pair.getKey(), next.getLong(pair.getValue() + ".id"));
        mapItem.put("totalamount", amount);
        return mapItem;
    }

    /**
     * Called once per child organization that has data, after that child's subtree has been
     * summed. A parent map created by calculateSumValue holds only rowid, so the first child fills
     * in list_org, rowid and the partner id. The child's total already includes its descendants,
     * so a parent at 100 with a child at 30 becomes 130.
     */
    @Override
    public void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
            parent.put(pair.getKey(), cur.get(pair.getKey()));
        }
        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);
        BigDecimal curAmt = new BigDecimal(cur.getOrDefault("totalamount", 0).toString());
        BigDecimal parAmt = new BigDecimal(parent.getOrDefault("totalamount", 0).toString());
        BigDecimal sumParAmt = parAmt.add(curAmt);
        parent.put("totalamount", sumParAmt);
    }

    /**
     * Adds a repeated row to its organization's map: an existing 40 plus a row of 15 gives 55.
     */
    @Override
    public void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        BigDecimal totalAmount = next.getBigDecimal("current_period");
        map.put("totalamount", totalAmount.add(new BigDecimal(map.get("totalamount").toString())));
    }

    /**
     * Must match getColumnTypes position for position, since query pairs them into row metadata
     * and getValues fills each Object[] in this order.
     */
    @Override
    String[] getColumnKeys() {
        return new String[]{"list_org", "pid", "rowid", "isgroupnode", pair.getKey(), "totalamount", "list_achievement"};
    }

    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType, DataType.BooleanType, DataType.StringType,
                DataType.BigDecimalType, DataType.DoubleType};
    }

    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object obj) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // The unit defaults to one and scales only totalamount on output, so the ratio is computed
        // on unscaled amounts.
        BigDecimal amountUnit = BigDecimal.ONE;
        if (customParam.containsKey("amountunit")) {
            amountUnit = new BigDecimal(customParam.get("amountunit").toString());
        }
        final String[] columnKeys = getColumnKeys();
        final Long orgId = (Long) customParam.get("org");
        Collection<Object[]> returnValue = new ArrayList<>(16);
        List<QFilter> customFilter = reportQueryParam.getCustomFilter();
        // Appended to the list that beforeQuery clears and refills, restricting rows to those due
        // strictly before the end date with a nonzero current-period amount.
        customFilter.add(new QFilter("duedate", "<", (java.util.Date) customParam.get("enddate")));
        customFilter.add(new QFilter("current_period", "!=", 0));
        try (DataSet queryDataSet = getDataSet(customFilter.toArray(new QFilter[0]))) {
            // Each partner gets its own organization roll-up, and so its own ratio base.
            DataSet[] dataSets = queryDataSet.splitByGroup(new String[]{pair.getValue() + ".id"});
            for (DataSet dataSet : dataSets) {
                // 获取当前传入的组织以及其下属组织数据
                Map<String, Map<String, Object>> calculate = calculate(dataSet, Collections.singletonList(orgId), customParam);
                // The root organization's rolled-up total is the denominator for every row's ratio
                // within this partner.
                BigDecimal totalamount = new BigDecimal(calculate.get(orgId.toString()).get("totalamount").toString());
                for (Map<String, Object> map : calculate.values()) {
                    Object[] objects = new Object[columnKeys.length];
                    for (int i = 0; i < columnKeys.length; i++) {
                        String key = columnKeys[i];
                        // Rows never linked by dataHandler, such as the root, get "0" as parent;
                        // others get the parent rowid with the partner id appended, matching the
                        // row ids built below.
                        if ("pid".equals(key)) {
                            if (!map.containsKey("pid")) {
                                objects[i] = "0";
                            } else {
                                objects[i] = Objects.toString(map.get(key), "") + Objects.toString(map.get(pair.getKey()), "");
                            }
                        } else if ("list_achievement".equals(key)) {
                            // Share of the root total, four decimals, half-up: 50 of 200 gives
                            // 0.2500. A zero root total gives zero instead of dividing.
                            if (BigDecimal.ZERO.compareTo(totalamount) == 0) {
                                objects[i] = BigDecimal.ZERO;
                            } else {
                                objects[i] = new BigDecimal(map.get("totalamount").toString()).divide(totalamount, 4, RoundingMode.HALF_UP);
                            }
                        } else if ("rowid".equals(key)) {
                            // Appending the partner id keeps ids distinct when one organization
                            // appears under several partners: org 100 with partner 7 becomes
                            // "1007".
                            objects[i] = Objects.toString(map.get(key), "") + Objects.toString(map.get(pair.getKey()), "");
                        } else if ("isgroupnode".equals(key) && !map.containsKey("isgroupnode")) {
                            objects[i] = false;
                        } else if (map.containsKey(key)) {
                            // totalamount is scaled to two decimals half-up: 123456 with a unit of
                            // 1000 gives 123.46. Keys absent from the map leave the cell null.
                            if (!BigDecimal.ONE.equals(amountUnit) && "totalamount".equals(key)) {
                                objects[i] =
                                        new BigDecimal(map.get(key).toString()).divide(amountUnit, 2, RoundingMode.HALF_UP);
                            } else {
                                objects[i] = map.get(key);
                            }
                        }
                    }
                    returnValue.add(objects);
                }
            }
        }
        return returnValue;
    }

    /**
     * Adds a condition on the clicked row's customer or supplier id to the inherited drill-down
     * filters; a row without a partner keeps only the inherited ones.
     */
    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel
            model) {
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // 按行上的客户/供应商过滤
        if (!ObjectUtils.isEmpty(rowData.getDynamicObject(pair.getKey()))) {
            param.getCustomFilter().add(new QFilter(pair.getValue() + ".id", "=", rowData.getDynamicObject(pair.getKey()).getLong("id")));
        }
    }

    @Override
    public Set<String> getHyperLinkKey() {
        return Sets.newHashSet("totalamount");
    }

    /**
     * Every key starts with a null caption; list_org, totalamount and list_achievement then get
     * captions with receivable or payable wording.
     */
    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(getColumnKeys().length);
        for (String columnKey : getColumnKeys()) {
            map.put(columnKey, null);
        }
        map.put("list_org", new LocaleString("单位名称"));
        map.put(pair.getKey(), null);
        if (isKs()) {
            map.put("totalamount", new LocaleString("逾期应收账款金额"));
            map.put("list_achievement", new LocaleString("逾期应收账款比例"));
        } else {
            map.put("totalamount", new LocaleString("逾期应付账款金额"));
            map.put("list_achievement", new LocaleString("逾期应付账款比例"));
        }
        return map;
    }

    private boolean isKs() {
        return getEnum() == AnlsCommonTypeEnum.OVERDUE_SUPPLIERS_RECEIVABLE;
    }

    /**
     * Chart layout matching the two-value rows from buildData: a string name column keyed ks or
     * gys, then a numeric amount column.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        if (isKs()) {
            field.add(new Object[]{"ks", ResManager.loadKDString("客户名称", "", ""), QingFieldType.String.toNumber(),
                    false});
        } else {
            field.add(new Object[]{"gys", ResManager.loadKDString("供应商名称", "", ""), QingFieldType.String.toNumber(),
                    false});
        }
        field.add(new Object[]{"amount", ResManager.loadKDString("逾期金额", "", ""), QingFieldType.Number.toNumber(),
                false});
        return field;
    }

    /**
     * The end date arrives as text in "yyyy-MM-dd HH:mm:ss" form; when it parses, a due-date bound
     * is joined with the first superclass filter.
     */
    @Override
    protected QFilter[] buildFilter(Map<String, Object> paramMap) {
        QFilter[] qFilters = super.buildFilter(paramMap);
        QFilter qFilter = qFilters[0];
        Object dateObj = paramMap.get("enddate");
        java.util.Date endDate = DateUtils.string2ToDate(String.valueOf(dateObj), "yyyy-MM-dd HH:mm:ss");
        if (EmptyUtil.isNoEmpty(endDate)) {
            // 到期日期 <= 指定日期
            QFilter periodFilter = new QFilter("duedate", "<=", endDate);
            qFilter = QFilterUtils.joinFilter(qFilter, periodFilter);
        }
        return qFilters;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        BigDecimal amountUnit = paramMap.containsKey("amountunit") ? new BigDecimal(paramMap.get("amountunit").toString()) :
                BigDecimal.ONE;
        Object dateObj = paramMap.get("enddate");
        java.util.Date date = DateUtils.string2ToDate(String.valueOf(dateObj), "yyyy-MM-dd HH:mm:ss");
        Map<String, BigDecimal> dataMap = new HashMap<>(16);
        try (DataSet queryDataSet = getQueryDataSet(paramMap)) {
            while (queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Date dqr = next.getDate("duedate");
                if (dqr.compareTo(date) >= 0) {
                    continue;
                }
                BigDecimal amount = next.getBigDecimal("current_period");
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                }
                String name = next.getString((pair.getValue() + ".name"));
                if (dataMap.containsKey(name)) {
                    dataMap.put(name, dataMap.get(name).add(amount));
                } else {
                    dataMap.put(name, amount);
                }
            }
        }
        List<Object[]> returnData = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
            // Scaling follows summing, so rounding happens once per partner: 1500 plus 2500 with a
            // unit of 1000 gives 4.00.
            Object[] objects = new Object[]{entry.getKey(), entry.getValue().divide(amountUnit, 2, RoundingMode.HALF_UP)};
            returnData.add(objects);
        }
        // Sorted by amount descending and appended after the rows the caller passed in.
        data.addAll(returnData.stream().sorted(Comparator.comparing(o -> new BigDecimal(o[1].toString()),
                Comparator.reverseOrder())).collect(Collectors.toList()));
        return data;
    }
}
