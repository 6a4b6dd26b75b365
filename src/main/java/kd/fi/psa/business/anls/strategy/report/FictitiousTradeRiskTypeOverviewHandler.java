/*
 * Counts risk-classified trade records per organization across ten fixed category names and turns
 * each count into a share of that organization's total, for a tree report, a chart and drill-down
 * links. buildMap starts a row map for one record, groupHandler adds further records to an
 * existing map, and dataHandler folds a child map's ten counts into its parent tree node; each
 * ends by calling calRate so the ratios match the current counts. The same ten names are tied to
 * indexes g1 to g10 in buildMap, groupHandler, getColumns, buildData and addHyperLinkFilter, so a
 * change must be made in all of them.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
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
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 * Keeps no state of its own beyond the inherited anlsCommonTypeEnum; every figure lives in the
 * plain maps passed between the inherited calculate and the overrides below.
 */
public class FictitiousTradeRiskTypeOverviewHandler extends FictitiousTradeBaseHandler {

    /**
     * Stores the enum in the inherited field, which is this handler's only configuration.
     */
    public FictitiousTradeRiskTypeOverviewHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    /**
     * Builds a new two-element list on every call, so a caller that changes the list does not
     * affect later calls.
     */
    @Override
    List<String> getSXJG() {
        List<String> res = new ArrayList<>(2);
        res.add("sham_trade");
        res.add("suspect_trade");
        return res;
    }

    /**
     * Sets all ten counts and totalcount to Integer zero, so every count key exists before
     * buildMap marks the one that applies.
     */
    private void putInitSLMC(Map<String, Object> mapItem){
        mapItem.put("decimalg1", 0);
        mapItem.put("decimalg2", 0);
        mapItem.put("decimalg3", 0);
        mapItem.put("decimalg4", 0);
        mapItem.put("decimalg5", 0);
        mapItem.put("decimalg6", 0);
        mapItem.put("decimalg7", 0);
        mapItem.put("decimalg8", 0);
        mapItem.put("decimalg9", 0);
        mapItem.put("decimalg10", 0);

        mapItem.put("totalcount", 0);
    }

    /**
     * Starts a row for one record: the counts are zeroed, the category named in typename is set to
     * 1, and totalcount is 1.
     */
    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>();
        // The record's rowid becomes both the row's own id and its list_org link, so a leaf row
        // points at its own organization.
        Long orgId = next.getLong("rowid");
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", orgId);
        // Every new row begins as a top-level row; dataHandler later replaces pid with the
        // parent's rowid.
        mapItem.put("pid", "0");
        mapItem.put("isgroupnode", false);
        mapItem.put("org", next.get("org.name"));
        putInitSLMC(mapItem);
        String slmc = next.getString("typename");
        // Names are matched by exact string equality. A typename that matches none of the ten
        // leaves all counts at zero.
        if("开展背离主业的贸易业务".equals(slmc)){
            mapItem.put("decimalg1", 1);
        }else if("参与特定利益关系企业间开展的无商业目的的贸易业务".equals(slmc)){
            mapItem.put("decimalg2", 1);
        }else if("在贸易业务中人为增加不必要的交易环节".equals(slmc)){
            mapItem.put("decimalg3", 1);
        }else if("开展任何形式的融资性贸易".equals(slmc)){
            mapItem.put("decimalg4", 1);
        }else if("开展对交易标的没有控制权的空转、走单等贸易业务".equals(slmc)){
            mapItem.put("decimalg5", 1);
        }else if("开展无商业实质的循环贸易".equals(slmc)){
            mapItem.put("decimalg6", 1);
        }else if("开展有悖于交易常识的异常贸易业务".equals(slmc)){
            mapItem.put("decimalg7", 1);
        }else if("开展风险较高的非标仓单交易".equals(slmc)){
            mapItem.put("decimalg8", 1);
        }else if("违反会计准则规定确认代理贸易收入".equals(slmc)){
            mapItem.put("decimalg9", 1);
        }else if("在内控机制缺乏的情况下开展贸易业务".equals(slmc)){
            mapItem.put("decimalg10", 1);
        }
        // totalcount is 1 even for an unmatched name. With a match, calRate then gives that
        // category a ratio of 1.0 and the rest 0; with no match every ratio is 0.
        mapItem.put("totalcount", 1);
        calRate(mapItem);
        return mapItem;
    }

    /**
     * Adds one more record to an existing map. The casts to Integer rely on the counts having been
     * stored as boxed int values, as putInitSLMC and buildMap do.
     */
    @Override
    void groupHandler(Row next, Map<String, Object> mapItem, Map<String, Object> paramMap) {
        String slmc = next.getString("typename");
        if("开展背离主业的贸易业务".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg1", 0);
            mapItem.put("decimalg1", count + 1);
        }else if("参与特定利益关系企业间开展的无商业目的的贸易业务".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg2", 0);
            mapItem.put("decimalg2", count + 1);
        }else if("在贸易业务中人为增加不必要的交易环节".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg3", 0);
            mapItem.put("decimalg3", count + 1);
        }else if("开展任何形式的融资性贸易".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg4", 0);
            mapItem.put("decimalg4", count + 1);
        }else if("开展对交易标的没有控制权的空转、走单等贸易业务".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg5", 0);
            mapItem.put("decimalg5", count + 1);
        }else if("开展无商业实质的循环贸易".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg6", 0);
            mapItem.put("decimalg6", count + 1);
        }else if("开展有悖于交易常识的异常贸易业务".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg7", 0);
            mapItem.put("decimalg7", count + 1);
        }else if("开展风险较高的非标仓单交易".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg8", 0);
            mapItem.put("decimalg8", count + 1);
        }else if("违反会计准则规定确认代理贸易收入".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg9", 0);
            mapItem.put("decimalg9", count + 1);
        }else if("在内控机制缺乏的情况下开展贸易业务".equals(slmc)){
            Integer count = (Integer) mapItem.getOrDefault("decimalg10", 0);
            mapItem.put("decimalg10", count + 1);
        }
        // totalcount grows for every record, matched or not. For example, two records in the first
        // category plus one unknown name give decimalg1 2, totalcount 3 and ratiog1 about 0.667.
        Integer count = (Integer) mapItem.getOrDefault("totalcount", 0);
        mapItem.put("totalcount", count + 1);
        calRate(mapItem);
    }

    /**
     * Merges a child row's ten counts into its parent node and links the child under it. Calling
     * it once per child accumulates the parent's sums.
     */
    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        // The identity fields are filled only the first time a parent map is seen, so repeated
        // calls for later children keep them.
        if(!parent.containsKey("list_org")){
            // list_org is stored as a Long parsed from the node id, which throws
            // NumberFormatException if the id is not numeric. rowid keeps the id as a String.
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
            parent.put("pid", "0");
            String orgTxt = pNode.getText();
            // 获取集团下的组织全称，去除编码，再取组织名称
            String[] orgArr = orgTxt.split(" ");
            // Keeps the last space-separated token of the node text. For example, "A01 Sales"
            // yields "Sales"; text with no space is kept whole.
            String org = orgArr[orgArr.length - 1];
            parent.put("org", org);
        }
        // Points the child at the parent's rowid, which is the String node id set above.
        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);
        // The parent's total starts from its own totalcount and grows by the child's totalcount.
        // A child with decimalg1 2 and totalcount 3 therefore adds 3, so unmatched records reach
        // the parent's total as well.
        Integer totalCount = (Integer) parent.getOrDefault("totalcount", 0) + Integer.parseInt(cur.getOrDefault("totalcount", 0).toString());
        // Going through toString and parseInt accepts both Integer values and numeric strings; a
        // non-numeric value would throw NumberFormatException.
        Integer curAmt1 = Integer.parseInt(cur.getOrDefault("decimalg1", 0).toString());
        Integer parAmt1 = Integer.parseInt(parent.getOrDefault("decimalg1", 0).toString());
        parent.put("decimalg1", curAmt1 + parAmt1);

        Integer curAmt2 = Integer.parseInt(cur.getOrDefault("decimalg2", 0).toString());
        Integer parAmt2 = Integer.parseInt(parent.getOrDefault("decimalg2", 0).toString());
        parent.put("decimalg2", curAmt2 + parAmt2);

        Integer curAmt3 = Integer.parseInt(cur.getOrDefault("decimalg3", 0).toString());
        Integer parAmt3 = Integer.parseInt(parent.getOrDefault("decimalg3", 0).toString());
        parent.put("decimalg3", curAmt3 + parAmt3);

        Integer curAmt4 = Integer.parseInt(cur.getOrDefault("decimalg4", 0).toString());
        Integer parAmt4 = Integer.parseInt(parent.getOrDefault("decimalg4", 0).toString());
        parent.put("decimalg4", curAmt4 + parAmt4);

        Integer curAmt5 = Integer.parseInt(cur.getOrDefault("decimalg5", 0).toString());
        Integer parAmt5 = Integer.parseInt(parent.getOrDefault("decimalg5", 0).toString());
        parent.put("decimalg5", curAmt5 + parAmt5);

        Integer curAmt6 = Integer.parseInt(cur.getOrDefault("decimalg6", 0).toString());
        Integer parAmt6 = Integer.parseInt(parent.getOrDefault("decimalg6", 0).toString());
        parent.put("decimalg6", curAmt6 + parAmt6);

        Integer curAmt7 = Integer.parseInt(cur.getOrDefault("decimalg7", 0).toString());
        Integer parAmt7 = Integer.parseInt(parent.getOrDefault("decimalg7", 0).toString());
        parent.put("decimalg7", curAmt7 + parAmt7);

        Integer curAmt8 = Integer.parseInt(cur.getOrDefault("decimalg8", 0).toString());
        Integer parAmt8 = Integer.parseInt(parent.getOrDefault("decimalg8", 0).toString());
        parent.put("decimalg8", curAmt8 + parAmt8);

        Integer curAmt9 = Integer.parseInt(cur.getOrDefault("decimalg9", 0).toString());
        Integer parAmt9 = Integer.parseInt(parent.getOrDefault("decimalg9", 0).toString());
        parent.put("decimalg9", curAmt9 + parAmt9);

        Integer curAmt10 = Integer.parseInt(cur.getOrDefault("decimalg10", 0).toString());
        Integer parAmt10 = Integer.parseInt(parent.getOrDefault("decimalg10", 0).toString());
        parent.put("decimalg10", curAmt10 + parAmt10);

        // Recomputes the parent's ratios after every merged child, so they always reflect the sums
        // so far.
        parent.put("totalcount", totalCount);
        calRate(parent);
    }

    /**
     * Sets each ratiogN to decimalgN divided by totalcount as a float, so with a total of 4 and
     * decimalg3 of 1, ratiog3 is 0.25.
     */
    private void calRate(Map<String, Object> map){
        Integer totalCount = Integer.parseInt(map.getOrDefault("totalcount", 0).toString());
        // Without this branch, float division by zero would yield NaN or Infinity rather than
        // throw. This branch stores Integer 0, while the normal path stores Float values.
        if(totalCount == 0){
            map.put("ratiog1", 0);
            map.put("ratiog2", 0);
            map.put("ratiog3", 0);
            map.put("ratiog4", 0);
            map.put("ratiog5", 0);
            map.put("ratiog6", 0);
            map.put("ratiog7", 0);
            map.put("ratiog8", 0);
            map.put("ratiog9", 0);
            map.put("ratiog10", 0);
            return;
        }
        Integer parAmt1 = Integer.parseInt(map.getOrDefault("decimalg1", 0).toString());
        float rate1 = ((float) parAmt1) / totalCount;
        map.put("ratiog1", rate1);

        Integer parAmt2 = Integer.parseInt(map.getOrDefault("decimalg2", 0).toString());
        float rate2 = ((float) parAmt2) / totalCount;
        map.put("ratiog2", rate2);

        Integer parAmt3 = Integer.parseInt(map.getOrDefault("decimalg3", 0).toString());
        float rate3 = ((float) parAmt3) / totalCount;
        map.put("ratiog3", rate3);

        Integer parAmt4 = Integer.parseInt(map.getOrDefault("decimalg4", 0).toString());
        float rate4 = ((float) parAmt4) / totalCount;
        map.put("ratiog4", rate4);

        Integer parAmt5 = Integer.parseInt(map.getOrDefault("decimalg5", 0).toString());
        float rate5 = ((float) parAmt5) / totalCount;
        map.put("ratiog5", rate5);

        Integer parAmt6 = Integer.parseInt(map.getOrDefault("decimalg6", 0).toString());
        float rate6 = ((float) parAmt6) / totalCount;
        map.put("ratiog6", rate6);

        Integer parAmt7 = Integer.parseInt(map.getOrDefault("decimalg7", 0).toString());
        float rate7 = ((float) parAmt7) / totalCount;
        map.put("ratiog7", rate7);

        Integer parAmt8 = Integer.parseInt(map.getOrDefault("decimalg8", 0).toString());
        float rate8 = ((float) parAmt8) / totalCount;
        map.put("ratiog8", rate8);

        Integer parAmt9 = Integer.parseInt(map.getOrDefault("decimalg9", 0).toString());
        float rate9 = ((float) parAmt9) / totalCount;
        map.put("ratiog9", rate9);

        Integer parAmt10 = Integer.parseInt(map.getOrDefault("decimalg10", 0).toString());
        float rate10 = ((float) parAmt10) / totalCount;
        map.put("ratiog10", rate10);
    }

    /**
     * Column captions: each groupgN caption heads its decimalgN and ratiogN pair with the category
     * name, and pid, rowid and isgroupnode get null captions.
     */
    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);

        map.put("list_org", (new LocaleString("单位名称")));
        map.put("pid", null);
        map.put("rowid", null);
        map.put("isgroupnode", null);

        map.put("groupg1", (new LocaleString("开展背离主业的贸易业务")));
        map.put("groupg2", (new LocaleString("参与特定利益关系企业间开展的无商业目的的贸易业务")));
        map.put("groupg3", (new LocaleString("在贸易业务中人为增加不必要的交易环节")));
        map.put("groupg4", (new LocaleString("开展任何形式的融资性贸易")));
        map.put("groupg5", (new LocaleString("开展对交易标的没有控制权的空转、走单等贸易业务")));
        map.put("groupg6", (new LocaleString("开展无商业实质的循环贸易")));
        map.put("groupg7", (new LocaleString("开展有悖于交易常识的异常贸易业务")));
        map.put("groupg8", (new LocaleString("开展风险较高的非标仓单交易")));
        map.put("groupg9", (new LocaleString("违反会计准则规定确认代理贸易收入")));
        map.put("groupg10", (new LocaleString("在内控机制缺乏的情况下开展贸易业务")));

        map.put("decimalg1", (new LocaleString("数量")));
        map.put("decimalg2", (new LocaleString("数量")));
        map.put("decimalg3", (new LocaleString("数量")));
        map.put("decimalg4", (new LocaleString("数量")));
        map.put("decimalg5", (new LocaleString("数量")));
        map.put("decimalg6", (new LocaleString("数量")));
        map.put("decimalg7", (new LocaleString("数量")));
        map.put("decimalg8", (new LocaleString("数量")));
        map.put("decimalg9", (new LocaleString("数量")));
        map.put("decimalg10", (new LocaleString("数量")));

        map.put("ratiog1", (new LocaleString("比例")));
        map.put("ratiog2", (new LocaleString("比例")));
        map.put("ratiog3", (new LocaleString("比例")));
        map.put("ratiog4", (new LocaleString("比例")));
        map.put("ratiog5", (new LocaleString("比例")));
        map.put("ratiog6", (new LocaleString("比例")));
        map.put("ratiog7", (new LocaleString("比例")));
        map.put("ratiog8", (new LocaleString("比例")));
        map.put("ratiog9", (new LocaleString("比例")));
        map.put("ratiog10", (new LocaleString("比例")));

        return map;
    }

    /**
     * The order here sets the layout of each Object[] built in getValues. It must line up, index
     * by index, with getColumnTypes, which also has 24 entries. groupg keys and totalcount are
     * absent, so they never reach table rows.
     */
    @Override
    String[] getColumnKeys() {
        return new String[]{"list_org", "pid", "rowid", "isgroupnode",
                "decimalg1", "decimalg2", "decimalg3", "decimalg4", "decimalg5", "decimalg6", "decimalg7", "decimalg8", "decimalg9", "decimalg10",
                "ratiog1", "ratiog2", "ratiog3", "ratiog4", "ratiog5", "ratiog6", "ratiog7", "ratiog8", "ratiog9", "ratiog10",};
    }

    /**
     * Four leading identity and flag columns, then ten count columns and ten ratio columns, all
     * declared as DoubleType.
     */
    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{
                DataType.StringType,DataType.StringType, DataType.StringType,DataType.BooleanType,
                DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,
                DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,DataType.DoubleType,
        };
    }

    /**
     * Runs the query with the request's custom filters, computes the tree for the single
     * organization in the custom parameters, and flattens every node map into one table row.
     */
    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        Collection<Object[]> returnValue = new ArrayList<>(16);

        List<QFilter> customFilter = reportQueryParam.getCustomFilter();

        DataSet queryDataSet = getDataSet(customFilter.toArray(new QFilter[0]));
        // The try block closes the DataSet even if calculate throws.
        try (DataSet ds0 = queryDataSet) {
            String columnKeys[] = getColumnKeys();
            // Expects the organization id as a Long under "org"; it is the only root passed to
            // calculate.
            Long orgId = (Long) customParam.get("org");
            Map<String, Map<String, Object>> calculate = calculate(queryDataSet, Collections.singletonList(orgId), customParam);
            for (Map<String, Object> map : calculate.values()) {

                Object[] objects = new Object[columnKeys.length];
                // A key absent from a node map becomes a null cell rather than an error.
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
     * getColumnItems 方法的描述：获取字段设置项
     * @return 返回类型：List<Object[]>
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"typename", ResManager.loadKDString("分类名称", "", ""), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"rate", ResManager.loadKDString("占比", "", ""), QingFieldType.Number.toNumber(), false});
        return field;
    }

    /**
     * 构造图形数据
     * @param data 图形原始数据
     */
    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        DataSet rows = getQueryDataSet(paramMap);
        try (DataSet ds0 = rows) {
            // The organization is resolved from the chart parameters rather than from a custom
            // query parameter, as it is in getValues.
            Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
            Map<String, Map<String, Object>> nodeMap = calculate(rows, Collections.singletonList(orgId), paramMap);
            // Node maps are keyed by the organization id as a string, so only the root
            // organization's totals are charted.
            Map<String, Object> map = nodeMap.get(orgId.toString());
            // With no node for the organization, data is returned unchanged with no points added.
            if (map == null || map.isEmpty()) {
                return data;
            }
            // Each ratio is read through toString: a Float 0.25 becomes "0.25", and the Integer 0
            // from calRate's zero branch becomes "0".
            BigDecimal ratio1 = new BigDecimal(map.getOrDefault("ratiog1", 0).toString());
            BigDecimal ratio2 = new BigDecimal(map.getOrDefault("ratiog2", 0).toString());
            BigDecimal ratio3 = new BigDecimal(map.getOrDefault("ratiog3", 0).toString());
            BigDecimal ratio4 = new BigDecimal(map.getOrDefault("ratiog4", 0).toString());
            BigDecimal ratio5 = new BigDecimal(map.getOrDefault("ratiog5", 0).toString());
            BigDecimal ratiog6 = new BigDecimal(map.getOrDefault("ratiog6", 0).toString());
            BigDecimal ratiog7 = new BigDecimal(map.getOrDefault("ratiog7", 0).toString());
            BigDecimal ratiog8 = new BigDecimal(map.getOrDefault("ratiog8", 0).toString());
            BigDecimal ratiog9 = new BigDecimal(map.getOrDefault("ratiog9", 0).toString());
            BigDecimal ratiog10 = new BigDecimal(map.getOrDefault("ratiog10", 0).toString());
            // Only non-zero shares are appended, so empty categories get no point. Points always
            // follow the fixed order g1 to g10.
            if (ratio1.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"开展背离主业的贸易业务", ratio1};
                data.add(dataItem);
            }
            if (ratio2.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"参与特定利益关系企业间开展的无商业目的的贸易业务", ratio2};
                data.add(dataItem);
            }
            if (ratio3.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"在贸易业务中人为增加不必要的交易环节", ratio3};
                data.add(dataItem);
            }
            if (ratio4.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"开展任何形式的融资性贸易", ratio4};
                data.add(dataItem);
            }
            if (ratio5.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"开展对交易标的没有控制权的空转、走单等贸易业务", ratio5};
                data.add(dataItem);
            }
            if (ratiog6.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"开展无商业实质的循环贸易", ratiog6};
                data.add(dataItem);
            }
            if (ratiog7.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"开展有悖于交易常识的异常贸易业务", ratiog7};
                data.add(dataItem);
            }
            if (ratiog8.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"开展风险较高的非标仓单交易", ratiog8};
                data.add(dataItem);
            }
            if (ratiog9.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"违反会计准则规定确认代理贸易收入", ratiog9};
                data.add(dataItem);
            }
            if (ratiog10.compareTo(BigDecimal.ZERO) != 0){
                Object[] dataItem = new Object[]{"在内控机制缺乏的情况下开展贸易业务", ratiog10};
                data.add(dataItem);
            }
        }
        return data;
    }

    /**
     * 明细字段
     */
    @Override
    public Set<String> getHyperLinkKey() {
        return Sets.newHashSet("decimalg1", "decimalg2", "decimalg3", "decimalg4","decimalg5",
                "decimalg6", "decimalg7", "decimalg8", "decimalg9","decimalg10");
    }


    /**
     * 添加明细过滤条件
     */
    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        // The base handler's filters are applied first; the org and typename filters below are
        // added on top of them.
        super.addHyperLinkFilter(hyperLinkClickEvent,param,model);
        FilterInfo filter = param.getFilter();
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // list_org on the clicked row is read as a referenced object, and its id limits the detail
        // to that organization, whether the row is a leaf or a group node.
        long orgId = rowData.getDynamicObject("list_org").getLong("id");
        filter.addFilterItem("org", orgId, "=");
        // The field names are distinct, so at most one branch adds a typename filter. A field
        // outside the ten leaves only the organization filter.
        if (fieldName.equals("decimalg1")){
            param.getCustomFilter().add(new QFilter("typename", "=", "开展背离主业的贸易业务"));
        }
        if (fieldName.equals("decimalg2")){
            param.getCustomFilter().add(new QFilter("typename", "=", "参与特定利益关系企业间开展的无商业目的的贸易业务"));
        }
        if (fieldName.equals("decimalg3")){
            param.getCustomFilter().add(new QFilter("typename", "=", "在贸易业务中人为增加不必要的交易环节"));
        }
        if (fieldName.equals("decimalg4")){
            param.getCustomFilter().add(new QFilter("typename", "=", "开展任何形式的融资性贸易"));
        }
        if (fieldName.equals("decimalg5")){
            param.getCustomFilter().add(new QFilter("typename", "=", "开展对交易标的没有控制权的空转、走单等贸易业务"));
        }
        if (fieldName.equals("decimalg6")){
            param.getCustomFilter().add(new QFilter("typename", "=", "开展无商业实质的循环贸易"));
        }
        if (fieldName.equals("decimalg7")){
            param.getCustomFilter().add(new QFilter("typename", "=", "开展有悖于交易常识的异常贸易业务"));
        }
        if (fieldName.equals("decimalg8")){
            param.getCustomFilter().add(new QFilter("typename", "=", "开展风险较高的非标仓单交易"));
        }
        if (fieldName.equals("decimalg9")){
            param.getCustomFilter().add(new QFilter("typename", "=", "违反会计准则规定确认代理贸易收入"));
        }
        if (fieldName.equals("decimalg10")){
            param.getCustomFilter().add(new QFilter("typename", "=", "在内控机制缺乏的情况下开展贸易业务"));
        }
    }
}
