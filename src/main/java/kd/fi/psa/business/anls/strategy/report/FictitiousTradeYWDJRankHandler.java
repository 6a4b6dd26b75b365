/*
 * Counts risk-flagged trade records per business document type and organization for a ranking
 * report, plus a chart of totals per document type. calculate folds rows sharing a rowid into one
 * count map, then hands each root org's tree and the map to the inherited calculateSumValue;
 * dataHandler folds a child map into its parent's. getValues runs calculate once per mainobject.id
 * group and flattens each map into a row in getColumnKeys order, adding a risk rate against the
 * parent's count. calculateSelf and buildData group by mainobject.id alone, ignoring
 * organizations, and sort the totals by count.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;
import kd.fi.psa.common.util.DateUtils;

public class FictitiousTradeYWDJRankHandler extends FictitiousTradeBaseHandler{

    public FictitiousTradeYWDJRankHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    @Override
    List<String> getSXJG() {
        List<String> res = new ArrayList<>(2);
        res.add("suspect_trade");
        res.add("sham_trade");
        return res;
    }

    /**
     * Rows sharing a rowid collapse into one map: the first builds it with count 1 and each later
     * one adds 1, so three rows for rowid 100 give count 3. Each root then gets a tree node whose
     * direct children come from CommonReportServiceHelper.getDirectChild, and calculateSumValue
     * receives the same nodeMap that is returned.
     */
    @Override
    public Map<String, Map<String, Object>> calculate(DataSet ds, List<Long> rootIds, Map<String, Object> paramMap) {
        //展示用对象
        Map<String, Map<String, Object>> nodeMap = new HashMap<>(16);
        //构建map
        while (ds.hasNext()) {
            Row next = ds.next();
            String rowId = next.getString("rowid");
            if (nodeMap.containsKey(rowId)) {
                groupHandler(next, nodeMap.get(rowId), paramMap);
            } else {
                nodeMap.put(rowId, buildMap(next, paramMap));
            }
        }

        for (Long rootId : rootIds) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(rootId.toString());
            treeNode.setChildren(CommonReportServiceHelper.getDirectChild(rootId));
            calculateSumValue(treeNode, nodeMap);
        }
        return nodeMap;
    }

    /**
     * Like calculate but keyed by mainobject.id and without any tree roll-up, so all rows of one
     * business document type, from any org, merge into one map; rowid and list_org keep the values
     * of the first row seen.
     */
    public Map<String, Map<String, Object>> calculateSelf(DataSet ds, Map<String, Object> paramMap) {
        //展示用对象
        Map<String, Map<String, Object>> nodeMap = new HashMap<>(16);
        //构建map
        while (ds.hasNext()) {
            Row next = ds.next();
            String zstdx=next.getString("mainobject.id");
            if (nodeMap.containsKey(zstdx)) {
                groupHandler(next, nodeMap.get(zstdx), paramMap);
            } else {
                nodeMap.put(zstdx, buildMap(next, paramMap));
            }
        }
        return nodeMap;
    }

    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>();
        String orgId = next.getString("rowid");
        mapItem.put("rowid", orgId);
        // Long.valueOf throws NumberFormatException when rowid is not numeric, so every row must
        // carry a numeric rowid.
        mapItem.put("list_org", Long.valueOf(orgId));
        String zstdx = next.getString("mainobject.id");
        mapItem.put("zstdxid", zstdx);
        mapItem.put("mainobject", next.get("mainobject.name"));
        // A new map already stands for one row; groupHandler adds one for each further row with
        // the same key.
        mapItem.put("count", 1);
        return mapItem;
    }


    @Override
    public Set<String> getHyperLinkKey() {
        // Only the count column is clickable, and addHyperLinkFilter narrows the drill-down for
        // it.
        HashSet<String> keys = new HashSet<>();
        keys.add("count");
        return keys;
    }

    @Override
    protected void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        // The base filters come first; the org filter below then limits the drill-down to the
        // clicked row's organization, read as the id of its list_org reference.
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();

        FilterInfo filter = param.getFilter();
        long orgId=rowData.getDynamicObject("list_org").getLong("id");
        filter.addFilterItem("org",Long.valueOf(orgId),"=");

        // A count click also filters on the displayed mainobject name, not on its id.
        if (fieldName.equals("count")){
            List<QFilter> customFilter = param.getCustomFilter();
            customFilter.add(new QFilter("mainobject.name","=",rowData.getString("mainobject")));
        }

    }

    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
            parent.put("zstdxid",cur.get("zstdxid"));
        }
        cur.put("pid", parent.get("rowid"));
        parent.put("mainobject",cur.get("mainobject"));
        parent.put("isgroupnode", true);
        parent.put("count", null != parent.get("count") ? Integer.parseInt(parent.get("count").toString()) + Integer.parseInt(cur.get("count").toString()) : Integer.parseInt(cur.get("count").toString()));
    }

    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        // The cast holds because buildMap and dataHandler both store count as an Integer.
        Integer count = (Integer) map.getOrDefault("count", 0);
        map.put("count", count + 1);
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(getColumnKeys().length);
        for (String key : getColumnKeys()) {
            map.put(key, null);
        }
        return map;
    }

    @Override
    String[] getColumnKeys() {
        // Must match getColumnTypes index by index, since getValues fills each row array in this
        // order.
        return new String[]{"list_org", "pid", "rowid","isgroupnode","mainobject","count","riskrate"};
    }

    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType, DataType.BooleanType, DataType.StringType, DataType.IntegerType, DataType.DoubleType};
    }

    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        Long orgId = (Long) (customParam.get("org"));
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("bos_org", orgId);
        hashMap.put("startdate", DateUtils.formatDate((Date) customParam.get("startdate")));
        hashMap.put("enddate", DateUtils.formatDate((Date) customParam.get("enddate")));
        // The query map carries bos_org and dates formatted by DateUtils.formatDate, and the same
        // map is passed on to calculate as paramMap.
        DataSet rows = getQueryDataSet(hashMap);

        // Yields one data set per business document type, so counts and roll-up are computed
        // separately for each type under the single root orgId.
        DataSet[] dataSets = rows.splitByGroup(new String[]{"mainobject.id"});
        String[] columnKeys = getColumnKeys();
        Collection<Object[]> returnValue = new ArrayList<>(16);

        for (DataSet dataSet : dataSets) {
            Map<String, Map<String, Object>> nodeMap;
            try {
                nodeMap = calculate(dataSet, Collections.singletonList(orgId), hashMap);
            } finally {
                dataSet.close();
            }
            for (Map<String, Object> map : nodeMap.values()) {
                Object[] objects = new Object[columnKeys.length];
                for (int i = 0; i < columnKeys.length; i++) {
                    String key = columnKeys[i];
                    if ("pid".equals(key)) {
                        if (!(map).containsKey("pid")) {
                            // Maps that never received a pid are roots and get the marker "0".
                            objects[i] = "0";
                        } else {
                            // Both ids get zstdxid appended because the same org rowid appears
                            // once in every document-type group; rowid "100" with zstdxid "7"
                            // becomes "1007", and its pid gets the same suffix so parent links
                            // still match.
                            objects[i] = map.get(key).toString()+(map.get("zstdxid")==null?"":map.get("zstdxid").toString());
                        }
                    } else if ("rowid".equals(key)) {
                        objects[i] = map.get(key).toString()+(map.get("zstdxid")==null?"":map.get("zstdxid").toString());
                    } else {
                        if ("isgroupnode".equals(key) && !map.containsKey("isgroupnode")){
                            // Leaf maps never receive isgroupnode, so they are marked false here.
                            objects[i] = false;
                        } else{
                            if ("riskrate".equals(key)){
                                BigDecimal curCount=new BigDecimal(map.get("count").toString());
                                // A map with no pid is a root and gets the rate 1.
                                if (map.get("pid")==null||map.get("pid").equals(0)){
                                    objects[i] = 1;
                                } else{
                                    // The parent is looked up by the unsuffixed pid, because
                                    // nodeMap keys are raw rowids. The rate is the child's count
                                    // over the parent's, rounded half up to four places: 3 of 8
                                    // gives 0.3750.
                                    Map<String, Object> pidMap = nodeMap.get(map.get("pid").toString());
                                    BigDecimal parentCount=new BigDecimal(pidMap.get("count").toString());
                                    objects[i] = curCount.divide(parentCount,4, RoundingMode.HALF_UP);
                                }
                            } else{
                                objects[i] = map.get(key);
                            }
                            if (!map.containsKey(key)) {
                                continue;
                            }
                        }
                    }
                }
                returnValue.add(objects);
            }
        }
        rows.close();
        return returnValue;
    }

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Two chart columns, the document name and its risk count, in the same order as the pairs
        // buildData adds.
        field.add(new Object[]{"mainobject", ResManager.loadKDString("业务单据","","", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"count", ResManager.loadKDString("风险数量","","", new Object[0]), QingFieldType.String.toNumber(), false});
        return field;
    }

    /**
     * Appends one pair per business document type to the caller's list and returns that same list
     * sorted in place, so any rows already in data take part in the sort.
     */
    @Override
    public List<Object[]> buildData(List<Object[]> data,Map<String,Object> paramMap) {
        DataSet rows = getQueryDataSet(paramMap);
        // The data set is closed in finally even when calculateSelf throws.
        try {
            Map<String, Map<String, Object>> nodeMap = calculateSelf(rows, paramMap);

            for (Map<String, Object> mapItem : nodeMap.values()) {
                // Each pair is name then count; the sort below reads index 1.
                Object[] dataItem = {mapItem.get("mainobject"),mapItem.get("count")};
                data.add(dataItem);
            }
        } finally {
            if (rows!=null){
                rows.close();
            }
        }

        // 对 data 数组进行降序排序
        data.sort((o1, o2) -> {
            Object val1 = o1[1];
            Object val2 = o2[1];
            // val2 is compared with val1 so larger counts come first: counts 2 and 5 sort as 5, 2.
            // If either count is not a Number, the pair compares as equal.
            if (val1 instanceof Number && val2 instanceof Number) {
                return ((Comparable<Number>) val2).compareTo((Number) val1);
            }
            return 0;
        });
        return data;
    }
}
