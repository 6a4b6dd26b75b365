/*
 * Ranks counterparties by how many suspect or sham trades they have. For the report grid,
 * getValues splits the filtered trades by counterparty and builds an organization tree for each
 * group through the inherited calculate. The overridden buildMap, groupHandler and dataHandler
 * supply each node's fields, count and parent link. Row ids get the counterparty appended so one
 * organization can appear under several counterparties. buildData returns a flat
 * counterparty-to-count list sorted by count, and clicking a count drills down to that
 * organization and counterparty.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 * @Description 虚假交易对手维度排行报表处理逻辑
 */
public class FictitiousTradeJYDSRankHandler extends FictitiousTradeBaseHandler {

    /**
     * Stores the analysis type that getFilterControlMap reports under the type key.
     */
    public FictitiousTradeJYDSRankHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    @Override
    List<String> getSXJG() {
        // Both suspect and sham trades count as risks; normal trades are excluded.
        List<String> res = new ArrayList<>(2);
        res.add(ysxjjy);
        res.add(xjjy);
        return res;
    }

    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        // Each row starts as a leaf that counts one trade, keyed by its organization id in both
        // list_org and rowid.
        Map<String, Object> mapItem = new HashMap<>();
        String counterparty = next.getString("counterparty");
        mapItem.put("list_fasindex", counterparty);
        mapItem.put("list_org", next.getString("rowid"));
        mapItem.put("rowid", next.getString("rowid"));
        mapItem.put("count", 1);
        return mapItem;
    }

    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        // A parent is initialised only from its first child: its id comes from the tree node and
        // its counterparty from that child, since every row in one split group shares it; its
        // count starts at zero.
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
            // 此处的交易对手可能为null
            parent.put("list_fasindex", cur.get("list_fasindex"));
            parent.put("count", 0);
        }
        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);
        // Child counts roll up by addition, so children with 2 and 3 trades give a parent count of
        // 5; parsing via toString accepts both Integer and String counts.
        parent.put("count", Integer.parseInt(parent.get("count").toString()) + Integer.parseInt(cur.get("count").toString()));
    }

    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        // Adds one to the existing count and treats a missing count as zero, so a map already at 1
        // becomes 2.
        Integer count = (Integer) map.getOrDefault("count", 0);
        map.put("count", ++count);
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        // Every column key gets an entry, so untitled columns still exist; only counterparty and
        // count receive captions.
        Map<String, LocaleString> map = new HashMap<>(getColumnKeys().length);
        for (String columnKey : getColumnKeys()) {
            map.put(columnKey, null);
        }
        map.put("list_fasindex", new LocaleString("交易对手"));
        map.put("count", new LocaleString("风险数量"));
        return map;
    }

    @Override
    public Set<String> getHyperLinkKey() {
        // Only the count cell is clickable; addHyperLinkFilter handles the click.
        return Sets.newHashSet("count");
    }

    @Override
    String[] getColumnKeys() {
        // This order fixes each value's position in the rows built by getValues and must match
        // getColumnTypes index for index.
        return new String[]{"list_org", "pid", "rowid", "isgroupnode", "list_fasindex", "count"};
    }

    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType, DataType.BooleanType, DataType.StringType, DataType.StringType};
    }

    /**
     * 返回报表行数据
     *
     * @param reportQueryParam 报表查询参数
     * @param extra            未使用
     * @return 按列顺序排列的行数据
     */
    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object extra) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        String[] columnKeys = getColumnKeys();
        Collection<Object[]> returnValue = new ArrayList<>(16);
        // org must already be a Long in customParam; it seeds the tree root for every counterparty
        // group.
        Long orgId = (Long) customParam.get("org");
        List<QFilter> customFilter = reportQueryParam.getCustomFilter();
        try (DataSet queryDataSet = getDataSet(customFilter.toArray(new QFilter[]{}))) {
            // 按照交易对手进行分组
            DataSet[] dataSets = queryDataSet.splitByGroup(new String[]{"counterparty"});
            for (DataSet dataSet : dataSets) {
                // 构建内部对象树
                Map<String, Map<String, Object>> calculate = calculate(dataSet, Collections.singletonList(orgId), customParam);
                // 按照列顺序重新构造Object
                for (Map<String, Object> map : calculate.values()) {
                    Object[] objects = new Object[columnKeys.length];
                    for (int i = 0; i < columnKeys.length; i++) {
                        String key = columnKeys[i];
                        if ("pid".equals(key)) {
                            if (!map.containsKey("pid")) {
                                // Nodes without a parent are roots and get pid 0.
                                objects[i] = "0";
                            } else {
                                // Parent ids get the same counterparty suffix as rowid, so with
                                // org 100 and counterparty X a child points to 100X, which equals
                                // its parent's rowid.
                                objects[i] = map.get(key).toString() + String.valueOf(map.get("list_fasindex"));
                            }
                        } else if ("isgroupnode".equals(key) && !map.containsKey("isgroupnode")) {
                            // Leaves never receive isgroupnode, so they default to false.
                            objects[i] = false;
                        } else if ("rowid".equals(key)) {
                            objects[i] = map.get(key).toString() + String.valueOf(map.get("list_fasindex"));
                        }
                        else {
                            objects[i] = map.get(key);
                        }
                    }
                    returnValue.add(objects);
                }
            }
        }
        return returnValue;
    }

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();// {字段名,字段标题,数据类型编码,是否可见}
        field.add(new Object[] { "counterparty", ResManager.loadKDString("交易对手", "", "", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
        field.add(new Object[] { "count", ResManager.loadKDString("风险数量", "", "", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
        return field;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        Map<String, Integer> map = new HashMap<>(16);
        // Uses the map-based filter path, so filters come from paramMap rather than from the
        // report form.
        try (DataSet rows = getQueryDataSet(paramMap)) {
            while (rows.hasNext()) {
                Row next = rows.next();
                String jyds = next.getString("counterparty");
                // Counts trades per counterparty; a null counterparty is a valid HashMap key, so
                // all such trades form one group.
                if (map.containsKey(jyds)) {
                    map.put(jyds, map.get(jyds) + 1);
                } else {
                    map.put(jyds, 1);
                }
            }

            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                data.add(new Object[]{entry.getKey(), entry.getValue()});
            }
        }

        // Sorts all of data by count in descending order, including any rows passed in, so counts
        // A 2 and B 5 give B then A. Pairs with non-numeric counts compare equal and keep their
        // order, since List.sort is stable.
        data.sort((o1, o2) -> {
            Object val1 = o1[1];
            Object val2 = o2[1];
            if (val1 instanceof Number && val2 instanceof Number) {
                return ((Comparable)val2).compareTo(val1);
            } else {
                return 0;
            }
        });
        return data;
    }

    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        FilterInfo filter = param.getFilter();
        // list_org in the clicked row is a reference object, so its id is read from it; the
        // drill-down then matches that exact organization and the row's counterparty, on top of
        // the base start date and result filters.
        long orgId = rowData.getDynamicObject("list_org").getLong("id");
        filter.addFilterItem("org", Long.valueOf(orgId), "=");
        param.getCustomFilter().add(new QFilter("counterparty", "=", rowData.getString("list_fasindex")));
    }
}
