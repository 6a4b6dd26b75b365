/*
 * Builds a per-organization count of trade risk results for a tree report and a ranked chart. A
 * row whose result is suspect_trade counts into decimalg1, any other result counts into decimalg2,
 * and decimalg3 holds their sum. The hooks build the node maps: buildMap seeds a node from its
 * first row, groupHandler folds a further row into an existing node, and dataHandler rolls a
 * child's counts into its parent. Each hook then recomputes that node's ratios with calRate. After
 * calculate, calculate4Report walks the org tree and replaces each child's ratios with its share
 * of its parent's counts.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.fi.plugin.ArApConvert.util.EmptyUtils;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public class FictitiousTradeRiskRankHandler extends FictitiousTradeBaseHandler {
    public FictitiousTradeRiskRankHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    /**
     * These are the two result codes for this report, but buildMap and groupHandler test only for
     * suspect_trade and count every other result under decimalg2.
     */
    @Override
    List<String> getSXJG() {
        List<String> res = new ArrayList<>(2);
        res.add("sham_trade");
        res.add("suspect_trade");
        return res;
    }


    /**
     * Seeds a top-level node from one row: exactly one of decimalg1 and decimalg2 is 1, and
     * decimalg3 is 1. For example, a suspect_trade row gives 1, 0, 1, and calRate then sets
     * ratiog1 to 1.0, ratiog2 to 0.0 and ratiog3 to 1.0.
     */
    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>();

        Long orgId = next.getLong("rowid");
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", orgId);
        // pid "0" marks a root row; dataHandler overwrites it with the parent's rowid once this
        // node is attached under a parent.
        mapItem.put("pid", "0");
        mapItem.put("isgroupnode", false);
        mapItem.put("org", next.get("org.name"));

        String sxjg = next.getString("result");

        Integer xjmycount = 0;
        Integer ysxjcount = 0;

        // The constant is on the left, so a null result does not throw and is counted as
        // decimalg2.
        if ("suspect_trade".equals(sxjg)) {
            ysxjcount = 1;
        } else {
            xjmycount = 1;
        }

        mapItem.put("decimalg1", ysxjcount);
        mapItem.put("decimalg2", xjmycount);
        mapItem.put("decimalg3", ysxjcount + xjmycount);

        calRate(mapItem);

        return mapItem;
    }


    /**
     * Computes each count as a float share of the same node's decimalg3. Values go through
     * toString and parseInt, so they must print as plain integers. For example, counts 2 and 3
     * with a total of 5 give 0.4, 0.6 and 1.0.
     */
    private void calRate(Map<String, Object> map) {
        Integer totalCount = Integer.parseInt(map.getOrDefault("decimalg3", 0).toString());
        // Guards the division. An empty node gets Integer zeros rather than float zeros.
        if (totalCount == 0) {
            map.put("ratiog1", 0);
            map.put("ratiog2", 0);
            map.put("ratiog3", 0);
            return;
        }

        Integer parAmt1 = Integer.parseInt(map.getOrDefault("decimalg1", 0).toString());
        float rate1 = (float) parAmt1 / totalCount;
        map.put("ratiog1", rate1);

        Integer parAmt2 = Integer.parseInt(map.getOrDefault("decimalg2", 0).toString());
        float rate2 = (float) parAmt2 / totalCount;
        map.put("ratiog2", rate2);


        // The numerator equals the total, so ratiog3 is always 1.0 here. For child nodes,
        // calculate4ReportRatio later replaces it with a share of the parent.
        Integer parAmt3 = Integer.parseInt(map.getOrDefault("decimalg3", 0).toString());
        float rate3 = (float) parAmt3 / totalCount;
        map.put("ratiog3", rate3);
    }

    /**
     * Adds one more row to a node built earlier. The counts are cast directly to Integer, so they
     * must still be the Integers that buildMap stored. For example, a node at 1, 0, 1 plus a
     * sham_trade row becomes 1, 1, 2, with ratios 0.5, 0.5 and 1.0.
     */
    @Override
    void groupHandler(Row next, Map<String, Object> mapItem, Map<String, Object> paramMap) {
        String sxjg = next.getString("result");

        Integer decimalg1 = (Integer) mapItem.getOrDefault("decimalg1", 0);
        Integer decimalg2 = (Integer) mapItem.getOrDefault("decimalg2", 0);
        Integer decimalg3 = (Integer) mapItem.getOrDefault("decimalg3", 0);

        if ("suspect_trade".equals(sxjg)) {
            mapItem.put("decimalg1", decimalg1 + 1);
        } else {
            mapItem.put("decimalg2", decimalg2 + 1);
        }

        mapItem.put("decimalg3", decimalg3 + 1);

        calRate(mapItem);
    }

    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        // A parent with no list_org has not been filled yet, so it is initialised from the tree
        // node. The id is parsed as a Long for list_org but kept as a String for rowid, and the
        // label is the last space-separated token of the node text. For example, text "A01 Sales"
        // gives "Sales".
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
            parent.put("pid", "0");
            String orgTxt = pNode.getText();
            String[] orgArr = orgTxt.split(" ");
            String org = orgArr[orgArr.length - 1];
            parent.put("org", org);
        }
        // Links the child row to its parent, replacing the "0" set in buildMap.
        cur.put("pid", parent.get("rowid"));

        //合计
        parent.put("isgroupnode", true);

        // Counts are added, not overwritten, so calling this twice for the same child adds that
        // child's counts twice.
        Integer curAmt1 = Integer.parseInt(cur.getOrDefault("decimalg1", 0).toString());
        Integer parAmt1 = Integer.parseInt(parent.getOrDefault("decimalg1", 0).toString());
        parent.put("decimalg1", curAmt1 + parAmt1);

        Integer curAmt2 = Integer.parseInt(cur.getOrDefault("decimalg2", 0).toString());
        Integer parAmt2 = Integer.parseInt(parent.getOrDefault("decimalg2", 0).toString());
        parent.put("decimalg2", curAmt2 + parAmt2);

        Integer curAmt3 = Integer.parseInt(cur.getOrDefault("decimalg3", 0).toString());
        Integer parAmt3 = Integer.parseInt(parent.getOrDefault("decimalg3", 0).toString());
        parent.put("decimalg3", curAmt3 + parAmt3);


        // The parent's ratios are taken against its own new total, as in buildMap.
        calRate(parent);
    }


    /**
     * Supplies header captions. The groupg keys appear only here, not in getColumnKeys, and the
     * hidden tree columns pid, rowid and isgroupnode get null captions.
     */
    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", new LocaleString("单位名称"));
        map.put("pid", null);
        map.put("rowid", null);
        map.put("isgroupnode", null);

        map.put("groupg1", new LocaleString("疑似虚假交易"));
        map.put("groupg2", new LocaleString("虚假交易"));
        map.put("groupg3", new LocaleString("风险总数"));
        map.put("decimalg1", new LocaleString("数量"));
        map.put("decimalg2", new LocaleString("数量"));
        map.put("decimalg3", new LocaleString("数量"));
        map.put("ratiog1", new LocaleString("占上级组织比例"));
        map.put("ratiog2", new LocaleString("占上级组织比例"));
        map.put("ratiog3", new LocaleString("占上级组织比例"));

        return map;
    }

    /**
     * This order decides where each value lands in the arrays built by getValues, and it must
     * match getColumnTypes index for index.
     */
    @Override
    String[] getColumnKeys() {
        return new String[]{
                "list_org",
                "pid", "rowid", "isgroupnode",
                "decimalg1",
                "decimalg2",
                "decimalg3",
                "ratiog1",
                "ratiog2",
                "ratiog3",
        };
    }


    /**
     * Same length and order as getColumnKeys: three String columns, one Boolean and six Double.
     */
    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{
                DataType.StringType,
                DataType.StringType, DataType.StringType, DataType.BooleanType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
        };
    }


    /**
     * Queries with the report's custom filters and builds the node map rooted at the org in custom
     * parameter "org". It then rewrites ratios relative to parents and flattens each node into an
     * array in getColumnKeys order; a key absent from a node becomes null. The DataSet is closed
     * by try-with-resources even if the calculation throws.
     */
    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        Collection<Object[]> returnValue = new ArrayList<>(16);

        List<QFilter> customFilter = reportQueryParam.getCustomFilter();
        try (DataSet queryDataSet = getDataSet(customFilter.toArray(new QFilter[]{}))) {
            String[] columnKeys = getColumnKeys();

            // The cast requires the "org" parameter to hold a Long; any other type throws
            // ClassCastException.
            Long orgId = (Long) customParam.get("org");
            Map<String, Map<String, Object>> calculate = calculate(queryDataSet, Collections.singletonList(orgId), customParam);
            calculate4Report(orgId, calculate);

            for (Map<String, Object> map : calculate.values()) {
                Object[] objects = new Object[columnKeys.length];

                for (int i = 0; i < columnKeys.length; i++) {
                    String key = columnKeys[i];
                    objects[i] = map.get(key);
                }

                returnValue.add(objects);
            }
        }

        return returnValue;
    }

    /**
     * If the org has no direct children, this returns early and every ratio stays as calRate set
     * it. Otherwise a synthetic root carrying the org id is built, so the recursion starts at the
     * selected org and finds its node in nodeMap.
     */
    public void calculate4Report(Long orgId, Map<String, Map<String, Object>> nodeMap) {
        List<TreeNode> childTreeNodes = CommonReportServiceHelper.getDirectChild(orgId);
        if (EmptyUtils.isEmpty(childTreeNodes)) {
            return;
        }
        TreeNode treeNode = new TreeNode();
        treeNode.setId(orgId.toString());
        treeNode.setChildren(childTreeNodes);
        calculate4ReportRatio(treeNode, nodeMap);
    }

    /**
     * Works depth first: each child's subtree is processed before the child's own ratios are set
     * to child count divided by parent count. A pair missing from nodeMap is skipped, but the
     * child's subtree has already been handled. The root is never a child, so it keeps its calRate
     * ratios.
     */
    public void calculate4ReportRatio(TreeNode node, Map<String, Map<String, Object>> nodeMap) {
        if (node == null || node.getChildren() == null) {
            return;
        }

        for (TreeNode child : node.getChildren()) {
            calculate4ReportRatio(child, nodeMap);

            Map<String, Object> parent = nodeMap.get(node.getId());
            if (parent == null) {
                continue;
            }
            Map<String, Object> cur = nodeMap.get(child.getId());
            if (cur == null) {
                continue;
            }


            // 上级组织数量
            Integer decimalg1Par = Integer.parseInt(parent.getOrDefault("decimalg1", 0).toString());
            Integer decimalg2Par = Integer.parseInt(parent.getOrDefault("decimalg2", 0).toString());
            Integer totalCountPar = Integer.parseInt(parent.getOrDefault("decimalg3", 0).toString());

            // 疑似虚假交易占上级比例
            if (decimalg1Par == 0) {
                cur.put("ratiog1", 0);
            } else {

                Integer cur1 = Integer.parseInt(cur.getOrDefault("decimalg1", 0).toString());
                float rate1 = (float) cur1 / decimalg1Par;
                cur.put("ratiog1", rate1);
            }


            // 虚假交易占上级比例
            if (decimalg2Par == 0) {
                cur.put("ratiog2", 0);
            } else {

                Integer parAmt2 = Integer.parseInt(cur.getOrDefault("decimalg2", 0).toString());
                float rate2 = (float) parAmt2 / decimalg2Par;
                cur.put("ratiog2", rate2);
            }

            // 风险总数占上级比例
            if (totalCountPar == 0) {
                cur.put("ratiog3", 0);
            } else {

                Integer cur3 = Integer.parseInt(cur.getOrDefault("decimalg3", 0).toString());
                float rate3 = (float) cur3 / totalCountPar;
                cur.put("ratiog3", rate3);
            }

        }
    }

    /**
     * Defines the chart fields as key, caption, Qing field type number and false. The order
     * matches the arrays built in buildData: org name, then decimalg1, then decimalg2.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"org", ResManager.loadKDString("公司","","",new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
        field.add(new Object[]{"ysxjcount", ResManager.loadKDString("疑似虚假交易","","",new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
        field.add(new Object[]{"xjmycount", ResManager.loadKDString("虚假交易","","",new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
        return field;
    }

    /**
     * Builds chart rows for every node except the selected org, which is read from the "bos_org"
     * parameter. The rows are appended to the incoming list, and the whole list is then sorted.
     */
    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        //单据数据
        DataSet rows = getQueryDataSet(paramMap);
        try (DataSet ds0 = rows) {

            Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
            Map<String, Map<String, Object>> nodeMap = calculate(rows, Collections.singletonList(orgId), paramMap);
            for (Map<String, Object> mapItem : nodeMap.values()) {
                // A node without list_org falls back to 0, which only matches an org id of 0.
                Long curOrgId = Long.parseLong(mapItem.getOrDefault("list_org", 0).toString());
                if (curOrgId.equals(orgId)) {
                    continue;
                }
                Object[] dataItem = {
                        mapItem.get("org"),
                        mapItem.get("decimalg1"),
                        mapItem.get("decimalg2")
                };
                data.add(dataItem);
            }
        }

        // Sorts by decimalg2 in descending order. For example, counts 3 and 5 put 5 first; pairs
        // that are not both Numbers compare as equal, and List.sort is stable, so they keep their
        // order.
        data.sort(new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                Object val1 = o1[2];
                Object val2 = o2[2];
                if (val1 instanceof Number && val2 instanceof Number) {
                    return ((Comparable) val2).compareTo(val1);
                }
                return 0; // fallback: no sorting
            }
        });
        return data;
    }

    /**
     * Only the two count columns are clickable for drill-down.
     */
    @Override
    public Set<String> getHyperLinkKey() {
        return Sets.newHashSet("decimalg1", "decimalg2");
    }

    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent evt, ReportQueryParam qpm, IDataModel iDataModel) {
        super.addHyperLinkFilter(evt, qpm, iDataModel);
        // 获取被点击某元素的值
        FilterInfo filter = qpm.getFilter();
        String fieldName = evt.getFieldName();
        DynamicObject rowData = evt.getRowData();
        long orgId = rowData.getDynamicObject("list_org").getLong("id");
        filter.addFilterItem("org", orgId, "=");
        if (fieldName.equals("decimalg1")) {// 疑似虚假交易笔数
            qpm.getCustomFilter().add(new QFilter("result", "=", "suspect_trade"));
        } else if (fieldName.equals("decimalg2")) {// 虚假交易笔数
            qpm.getCustomFilter().add(new QFilter("result", "in", "sham_trade"));
        }
    }
}
