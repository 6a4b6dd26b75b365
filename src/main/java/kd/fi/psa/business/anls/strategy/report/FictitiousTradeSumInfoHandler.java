/*
 * Builds an organization-level summary of trade screening results, counting records by review
 * stage (pre, mid, after) and by result. Each data row becomes a per-organization map through
 * buildMap, or is added into an existing map through groupHandler. Both use getCountMap, which
 * uses the main object type and the result to decide which counters get 1. dataHandler then rolls
 * child maps up into their parent tree node. getValues and buildData turn these maps into grid
 * rows or a single summary row. The decimalg column keys tie the grid, the clickable columns and
 * the drill-down filters together.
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
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 * 单位维度交易数汇总统计
 */
public class FictitiousTradeSumInfoHandler extends FictitiousTradeBaseHandler {

    /**
     * Translates grid column keys into the count keys held in each node map. The middle digit
     * picks the stage (1 pre, 2 mid, 3 after) and the last digit picks the measure (1 unanalysed
     * clues, 2 being analysed, 3 confirmed sham, 4 confirmed normal), so decimalg123 reads
     * yqrxjjymid. A fresh map is built on each call, and a key not listed here looks up null in
     * getValues.
     */
    private Map<String, String> getGroupMap() {
        Map<String, String> res = new HashMap<>(12);
        res.put("decimalg111", wfxxsspre);
        res.put("decimalg112", zzfxpre);
        res.put("decimalg113", yqrxjjypre);
        res.put("decimalg114", yqrzcjypre);
        res.put("decimalg121", wfxxssmid);
        res.put("decimalg122", zzfxmid);
        res.put("decimalg123", yqrxjjymid);
        res.put("decimalg124", yqrzcjymid);
        res.put("decimalg131", wfxxssafter);
        res.put("decimalg132", zzfxafter);
        res.put("decimalg133", yqrxjjyafter);
        res.put("decimalg134", yqrzcjyafter);
        return res;
    }

    /**
     * 总数事前
     */
    private String totalpre = "totalpre";
    /**
     * 总数事中
     */
    private String totalmid = "totalmid";
    /**
     * 总数事后
     */
    private String totalafter = "totalafter";
    /**
     * 未分析线索数事前
     */
    private String wfxxsspre = "wfxxsspre";
    /**
     * 未分析线索数事中
     */
    private String wfxxssmid = "wfxxssmid";
    /**
     * 未分析线索数事后
     */
    private String wfxxssafter = "wfxxssafter";
    /**
     * 正在分析事前
     */
    private String zzfxpre = "zzfxpre";
    /**
     * 正在分析事中
     */
    private String zzfxmid = "zzfxmid";
    /**
     * 正在分析事后
     */
    private String zzfxafter = "zzfxafter";
    /**
     * 已确认虚假交易事前
     */
    private String yqrxjjypre = "yqrxjjypre";
    /**
     * 已确认虚假交易事中
     */
    private String yqrxjjymid = "yqrxjjymid";
    /**
     * 已确认虚假交易事后
     */
    private String yqrxjjyafter = "yqrxjjyafter";
    /**
     * 已确认正常交易事前
     */
    private String yqrzcjypre = "yqrzcjypre";
    /**
     * 已确认正常交易事中
     */
    private String yqrzcjymid = "yqrzcjymid";
    /**
     * 已确认正常交易事后
     */
    private String yqrzcjyafter = "yqrzcjyafter";

    /**
     * Stores the given analysis type in the field inherited from the base handler; nothing else is
     * set up here.
     */
    public FictitiousTradeSumInfoHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    /**
     * Lists the three screening result codes; getCountMap gives counts only for these same three
     * values, so any other result adds nothing to any counter.
     */
    @Override
    List<String> getSXJG() {
        List<String> res = new ArrayList<>(3);
        res.add("sham_trade");
        res.add("suspect_trade");
        res.add("normal_trade");
        return res;
    }

    /**
     * Creates the map for one organization row from a data row. The row id is stored both as rowid
     * and as list_org, pid "0" marks the row as top level, and isgroupnode stays false until
     * dataHandler hangs a child under it. Every counter key is present from the start, with 0
     * wherever getCountMap set nothing, so each counter always reads as a number.
     */
    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>(16);
        Long orgId = next.getLong("rowid");
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", orgId);
        mapItem.put("pid", "0");
        mapItem.put("isgroupnode",false);
        mapItem.put("org", next.get("org.name"));

        // The main object type picks the stage and the result picks the measure; a single row sets
        // at most one total and one measure to 1.
        String zstdx = next.getString("mainobject.id");
        String sxjg = next.getString("result");
        Map<String, Integer> countMap = getCountMap(zstdx, sxjg);
        mapItem.put(totalpre, countMap.getOrDefault(totalpre, 0));
        mapItem.put(totalmid, countMap.getOrDefault(totalmid, 0));
        mapItem.put(totalafter, countMap.getOrDefault(totalafter, 0));

        // The unanalysed-clue counters start at 0 here, and no method in this class adds to them
        // later.
        mapItem.put(wfxxsspre, 0);
        mapItem.put(wfxxssmid, 0);
        mapItem.put(wfxxssafter, 0);

        mapItem.put(zzfxpre, countMap.getOrDefault(zzfxpre, 0));
        mapItem.put(zzfxmid, countMap.getOrDefault(zzfxmid, 0));
        mapItem.put(zzfxafter, countMap.getOrDefault(zzfxafter, 0));

        mapItem.put(yqrxjjypre, countMap.getOrDefault(yqrxjjypre, 0));
        mapItem.put(yqrxjjymid, countMap.getOrDefault(yqrxjjymid, 0));
        mapItem.put(yqrxjjyafter, countMap.getOrDefault(yqrxjjyafter, 0));

        mapItem.put(yqrzcjypre, countMap.getOrDefault(yqrzcjypre, 0));
        mapItem.put(yqrzcjymid, countMap.getOrDefault(yqrzcjymid, 0));
        mapItem.put(yqrzcjyafter, countMap.getOrDefault(yqrzcjyafter, 0));

        return mapItem;
    }

    /**
     * 获取统计数
     */
    private Map<String, Integer> getCountMap(String zstdx, String sxjg) {
        // Maps one record to at most two counters, each set to 1. A purchase contract counts as
        // pre, a payable bill or purchase order as mid, and an expense flow as after. Suspect and
        // sham results also count toward the stage total. For example, ap_finapbill with
        // sham_trade gives {totalmid=1, yqrxjjymid=1}. An unknown type, or a null type or result,
        // gives an empty map, which callers read as all zeros through getOrDefault.
        Map<String, Integer> countMap = new HashMap<>();
        //采购合同
        if ("conm_purcontract".equals(zstdx)) {
            if ("suspect_trade".equals(sxjg)) {
                countMap.put(totalpre, 1);
                countMap.put(zzfxpre, 1);
            }
            if ("sham_trade".equals(sxjg)) {
                countMap.put(totalpre, 1);
                countMap.put(yqrxjjypre, 1);
            }
            // A normal result sets only its own measure, so the stage total counts suspect and
            // sham records but not normal ones.
            if ("normal_trade".equals(sxjg)) {
                countMap.put(yqrzcjypre, 1);
            }
        }
        //应付单|采购订单
        if ("ap_finapbill".equals(zstdx) || "pm_purorderbill".equals(zstdx)) {
            if ("suspect_trade".equals(sxjg)) {
                countMap.put(totalmid, 1);
                countMap.put(zzfxmid, 1);
            }
            if ("sham_trade".equals(sxjg)) {
                countMap.put(totalmid, 1);
                countMap.put(yqrxjjymid, 1);
            }
            if ("normal_trade".equals(sxjg)) {
                countMap.put(yqrzcjymid, 1);
            }
        }
        //费用支出流水
        if ("bei_transdetail".equals(zstdx)) {
            if ("suspect_trade".equals(sxjg)) {
                countMap.put(totalafter, 1);
                countMap.put(zzfxafter, 1);
            }
            if ("sham_trade".equals(sxjg)) {
                countMap.put(totalafter, 1);
                countMap.put(yqrxjjyafter, 1);
            }
            if ("normal_trade".equals(sxjg)) {
                countMap.put(yqrzcjyafter, 1);
            }
        }
        return countMap;
    }

    /**
     * Adds one more record to an organization that already has a map. Each old value is read with
     * toString and parseInt, so either an Integer or a numeric String works, and a missing key
     * counts as "0". For example, totalpre 2 plus a conm_purcontract suspect_trade record becomes
     * 3. The unanalysed-clue counters are not touched.
     */
    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        String zstdx = next.getString("mainobject.id");
        String sxjg = next.getString("result");
        Map<String, Integer> countMap = getCountMap(zstdx, sxjg);
        map.put(totalpre, Integer.parseInt(map.getOrDefault(totalpre, "0").toString()) + countMap.getOrDefault(totalpre, 0));
        map.put(totalmid, Integer.parseInt(map.getOrDefault(totalmid, "0").toString()) + countMap.getOrDefault(totalmid, 0));
        map.put(totalafter, Integer.parseInt(map.getOrDefault(totalafter, "0").toString()) + countMap.getOrDefault(totalafter, 0));

        map.put(zzfxpre, Integer.parseInt(map.getOrDefault(zzfxpre, "0").toString()) + countMap.getOrDefault(zzfxpre, 0));
        map.put(zzfxmid, Integer.parseInt(map.getOrDefault(zzfxmid, "0").toString()) + countMap.getOrDefault(zzfxmid, 0));
        map.put(zzfxafter, Integer.parseInt(map.getOrDefault(zzfxafter, "0").toString()) + countMap.getOrDefault(zzfxafter, 0));

        map.put(yqrxjjypre, Integer.parseInt(map.getOrDefault(yqrxjjypre, "0").toString()) + countMap.getOrDefault(yqrxjjypre, 0));
        map.put(yqrxjjymid, Integer.parseInt(map.getOrDefault(yqrxjjymid, "0").toString()) + countMap.getOrDefault(yqrxjjymid, 0));
        map.put(yqrxjjyafter, Integer.parseInt(map.getOrDefault(yqrxjjyafter, "0").toString()) + countMap.getOrDefault(yqrxjjyafter, 0));

        map.put(yqrzcjypre, Integer.parseInt(map.getOrDefault(yqrzcjypre, "0").toString()) + countMap.getOrDefault(yqrzcjypre, 0));
        map.put(yqrzcjymid, Integer.parseInt(map.getOrDefault(yqrzcjymid, "0").toString()) + countMap.getOrDefault(yqrzcjymid, 0));
        map.put(yqrzcjyafter, Integer.parseInt(map.getOrDefault(yqrzcjyafter, "0").toString()) + countMap.getOrDefault(yqrzcjyafter, 0));
    }



    /**
     * Rolls a child organization's counts into its parent tree node. The first time a parent is
     * seen (it has no list_org yet), its identity is filled from the node: list_org is the node id
     * parsed as a long, rowid is the id string and pid is "0". The org name is the last
     * space-separated word of the node text, so the text "A01 Head" gives "Head". The node id must
     * be numeric, or parseLong throws NumberFormatException.
     */
    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
            parent.put("pid", "0");
            String orgTxt = pNode.getText();
            String[] orgArr = orgTxt.split(" ");
            String org = orgArr[orgArr.length - 1];
            parent.put("org", org);
        }
        // Linking the child to the parent's rowid and flagging the parent as a group node is what
        // nests the child under it in the tree grid.
        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);

        // Each counter adds the child's value to the parent's. Both values are parsed through
        // toString, so Integer and String values mix, and a key missing on either side counts as
        // 0. For example, a parent totalpre of 1 plus a child totalpre of 2 gives 3. The
        // unanalysed-clue counters are not rolled up here.
        parent.put(totalpre, Integer.parseInt(parent.getOrDefault(totalpre, "0").toString()) + Integer.parseInt(cur.getOrDefault(totalpre, 0).toString()));
        parent.put(totalmid, Integer.parseInt(parent.getOrDefault(totalmid, "0").toString()) + Integer.parseInt(cur.getOrDefault(totalmid, 0).toString()));
        parent.put(totalafter, Integer.parseInt(parent.getOrDefault(totalafter, "0").toString()) + Integer.parseInt(cur.getOrDefault(totalafter, 0).toString()));

        parent.put(zzfxpre, Integer.parseInt(parent.getOrDefault(zzfxpre, "0").toString()) + Integer.parseInt(cur.getOrDefault(zzfxpre, 0).toString()));
        parent.put(zzfxmid, Integer.parseInt(parent.getOrDefault(zzfxmid, "0").toString()) + Integer.parseInt(cur.getOrDefault(zzfxmid, 0).toString()));
        parent.put(zzfxafter, Integer.parseInt(parent.getOrDefault(zzfxafter, "0").toString()) + Integer.parseInt(cur.getOrDefault(zzfxafter, 0).toString()));

        parent.put(yqrxjjypre, Integer.parseInt(parent.getOrDefault(yqrxjjypre, "0").toString()) + Integer.parseInt(cur.getOrDefault(yqrxjjypre, 0).toString()));
        parent.put(yqrxjjymid, Integer.parseInt(parent.getOrDefault(yqrxjjymid, "0").toString()) + Integer.parseInt(cur.getOrDefault(yqrxjjymid, 0).toString()));
        parent.put(yqrxjjyafter, Integer.parseInt(parent.getOrDefault(yqrxjjyafter, "0").toString()) + Integer.parseInt(cur.getOrDefault(yqrxjjyafter, 0).toString()));

        parent.put(yqrzcjypre, Integer.parseInt(parent.getOrDefault(yqrzcjypre, "0").toString()) + Integer.parseInt(cur.getOrDefault(yqrzcjypre, 0).toString()));
        parent.put(yqrzcjymid, Integer.parseInt(parent.getOrDefault(yqrzcjymid, "0").toString()) + Integer.parseInt(cur.getOrDefault(yqrzcjymid, 0).toString()));
        parent.put(yqrzcjyafter, Integer.parseInt(parent.getOrDefault(yqrzcjyafter, "0").toString()) + Integer.parseInt(cur.getOrDefault(yqrzcjyafter, 0).toString()));
    }


    /**
     * Captions for the grid columns. The four key columns get null captions, and groupg11 to
     * groupg13 are the pre, mid and after header groups. Each group repeats the same four measure
     * captions over its decimalg1X1 to decimalg1X4 columns.
     */
    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", new LocaleString("单位名称"));
        map.put("pid", null);
        map.put("rowid", null);
        map.put("isgroupnode",null);
        map.put("groupg11", new LocaleString("事前"));
        map.put("groupg12", new LocaleString("事中"));
        map.put("groupg13", new LocaleString("事后"));
        map.put("decimalg111", new LocaleString("未分析线索数量"));
        map.put("decimalg112", new LocaleString("正在分析风险数量"));
        map.put("decimalg113", new LocaleString("已确认为虚假交易数据数量"));
        map.put("decimalg114", new LocaleString("已确认为正常交易数据数量"));
        map.put("decimalg121", new LocaleString("未分析线索数量"));
        map.put("decimalg122", new LocaleString("正在分析风险数量"));
        map.put("decimalg123", new LocaleString("已确认为虚假交易数据数量"));
        map.put("decimalg124", new LocaleString("已确认为正常交易数据数量"));
        map.put("decimalg131",new LocaleString("未分析线索数量"));
        map.put("decimalg132", new LocaleString("正在分析风险数量"));
        map.put("decimalg133", new LocaleString("已确认为虚假交易数据数量"));
        map.put("decimalg134", new LocaleString("已确认为正常交易数据数量"));
        return map;
    }

    /**
     * Column keys in grid order. getColumnTypes must give a type at the same index, and getValues
     * fills each row array in this order, so the three must change together.
     */
    @Override
    String[] getColumnKeys() {
        return new String[]{"list_org",
                "pid",
                "rowid",
                "isgroupnode",
                "decimalg111",
                "decimalg112",
                "decimalg113",
                "decimalg114",
                "decimalg121",
                "decimalg122",
                "decimalg123",
                "decimalg124",
                "decimalg131",
                "decimalg132",
                "decimalg133",
                "decimalg134"};
    }

    /**
     * Types listed by index to match getColumnKeys: the three id columns are strings, isgroupnode
     * is boolean and the twelve measure columns are doubles.
     */
    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{DataType.StringType,
                DataType.StringType,
                DataType.StringType,
                DataType.BooleanType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType,
                DataType.DoubleType
        };
    }

    /**
     * Builds the grid rows. The query is limited by the custom filters, which addHyperLinkFilter
     * may have extended, and try-with-resources closes the DataSet when done. The org parameter
     * must hold a Long, or the cast throws ClassCastException. Each node map returned by calculate
     * becomes one array in getColumnKeys order.
     */
    @Override
    Collection<Object[]> getValues(ReportQueryParam param, Object o) {
        Map<String, Object> customParam = param.getCustomParam();
        Collection<Object[]> returnValue = new ArrayList<>(16);
        List<QFilter> customFilter = param.getCustomFilter();
        try (DataSet queryDataSet = getDataSet(customFilter.toArray(new QFilter[0]))) {
            String[] columnKeys = getColumnKeys();
            Long orgId = (Long) customParam.get("org");
            Map<String, Map<String, Object>> calculate = calculate(queryDataSet, Collections.singletonList(orgId), customParam);
            Map<String, String> groupMap = getGroupMap();
            for (Map<String, Object> map : calculate.values()) {
                Object[] objects = new Object[columnKeys.length];
                for (int i = 0; i < columnKeys.length; i++) {
                    String groupkey = columnKeys[i];
                    // The four key columns are copied under their own names, and every decimal
                    // column is read through getGroupMap; for example, decimalg131 takes the value
                    // of wfxxssafter.
                    if (groupkey.equals("rowid") || groupkey.equals("list_org")||groupkey.equals("pid")||groupkey.equals("isgroupnode")) {
                        objects[i] = map.get(groupkey);
                    } else {
                        String key = groupMap.get(groupkey);
                        objects[i] = map.get(key);
                    }
                }
                returnValue.add(objects);
            }
        }

        return returnValue;
    }


    /**
     * Describes the fifteen numeric fields, each as {key, caption, number type, false}. The totals
     * come first, then unanalysed, analysing, confirmed sham and confirmed normal, each as pre,
     * mid and after. buildData emits its values in exactly this order, so the two lists must be
     * kept in step.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{totalpre, ResManager.loadKDString("总数事前风险", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{totalmid, ResManager.loadKDString("总数事中风险", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{totalafter, ResManager.loadKDString("总数事后风险", "", ""), QingFieldType.Number.toNumber(), false});

        field.add(new Object[]{wfxxsspre, ResManager.loadKDString("未分析线索数事前风险", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{wfxxssmid, ResManager.loadKDString("未分析线索数事中风险", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{wfxxssafter, ResManager.loadKDString("未分析线索数事后风险", "", ""), QingFieldType.Number.toNumber(), false});

        field.add(new Object[]{zzfxpre, ResManager.loadKDString("正在分析事前风险", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{zzfxmid, ResManager.loadKDString("正在分析事中风险", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{zzfxafter, ResManager.loadKDString("正在分析事后风险", "", ""), QingFieldType.Number.toNumber(), false});

        field.add(new Object[]{yqrxjjypre, ResManager.loadKDString("共确认事前虚假交易", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{yqrxjjymid, ResManager.loadKDString("共确认事中虚假交易", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{yqrxjjyafter, ResManager.loadKDString("共确认事后虚假交易", "", ""), QingFieldType.Number.toNumber(), false});

        field.add(new Object[]{yqrzcjypre, ResManager.loadKDString("共确认事前正常交易", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{yqrzcjymid, ResManager.loadKDString("共确认事中正常交易", "", ""), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{yqrzcjyafter, ResManager.loadKDString("共确认事后正常交易", "", ""), QingFieldType.Number.toNumber(), false});
        return field;
    }

    /**
     * Adds one summary row for the organization chosen by the bos_org parameter. calculate returns
     * node maps keyed by id string, so the lookup uses orgId.toString(). If that organization has
     * no map, data is returned unchanged. Otherwise one array of fifteen values is appended, with
     * 0 for any missing counter. The list passed in is changed in place and also returned.
     */
    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        // Try-with-resources closes the DataSet here as well, including on the early return when
        // no map is found.
        try (DataSet rows = getQueryDataSet(paramMap)) {
            Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
            Map<String, Map<String, Object>> nodeMap = calculate(rows, Collections.singletonList(orgId), paramMap);
            Map<String, Object> map = nodeMap.get(orgId.toString());
            if (EmptyUtil.isEmpty(map)) {
                return data;
            }
            Object[] dataItem = new Object[]{
                    map.getOrDefault(totalpre,0),
                    map.getOrDefault(totalmid,0),
                    map.getOrDefault(totalafter, 0),
                    map.getOrDefault(wfxxsspre,0),
                    map.getOrDefault(wfxxssmid,0),
                    map.getOrDefault(wfxxssafter,0),
                    map.getOrDefault(zzfxpre,0),
                    map.getOrDefault(zzfxmid,0),
                    map.getOrDefault(zzfxafter,0),
                    map.getOrDefault(yqrxjjypre,0),
                    map.getOrDefault(yqrxjjymid,0),
                    map.getOrDefault(yqrxjjyafter,0),
                    map.getOrDefault(yqrzcjypre,0),
                    map.getOrDefault(yqrzcjymid,0),
                    map.getOrDefault(yqrzcjyafter,0)
            };
            data.add(dataItem);
        }
        return data;
    }

    /**
     * Only the twelve measure columns respond to clicks; the key columns stay plain text.
     */
    @Override
    public Set<String> getHyperLinkKey() {
        return Sets.newHashSet("decimalg111",
                "decimalg112",
                "decimalg113",
                "decimalg114",
                "decimalg121",
                "decimalg122",
                "decimalg123",
                "decimalg124",
                "decimalg131",
                "decimalg132",
                "decimalg133",
                "decimalg134");
    }

    /**
     * Narrows the drill-down query for a clicked measure cell. The base handler's filter handling
     * runs first, then the clicked row's organization, read from list_org, is added as an org
     * equality filter. The middle digit of the column key picks the main object types, the same
     * split getCountMap uses: 1 is purchase contract, 2 is payable bill or purchase order, and 3
     * is expense flow. The last digit does not change the filter.
     */
    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        super.addHyperLinkFilter(hyperLinkClickEvent, param, model);
        FilterInfo filter = param.getFilter();
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        long orgId = rowData.getDynamicObject("list_org").getLong("id");
        filter.addFilterItem("org",orgId,"=");
        // Each added QFilter goes into the param's custom filter list, the same list getValues
        // reads when it runs the query.
        if (fieldName.equals("decimalg111") || fieldName.equals("decimalg112") || fieldName.equals("decimalg113") || fieldName.equals("decimalg114")) {
            //采购合同
            param.getCustomFilter().add(new QFilter("mainobject.id","=","conm_purcontract"));
        }else if(fieldName.equals("decimalg121") || fieldName.equals("decimalg122") || fieldName.equals("decimalg123") || fieldName.equals("decimalg124")) {
            //应付单|采购订单
            List<String> list = new ArrayList<>(2);
            // Both mid-stage object types go into one "in" filter, so a click covers every record
            // that getCountMap counted as mid.
            list.add("ap_finapbill");
            list.add("pm_purorderbill");
            param.getCustomFilter().add(new QFilter("mainobject.id","in",list));
        }else if(fieldName.equals("decimalg131") || fieldName.equals("decimalg132") || fieldName.equals("decimalg133") || fieldName.equals("decimalg134")){
            //费用支出流水
            param.getCustomFilter().add(new QFilter("mainobject.id","=","bei_transdetail"));
        }
    }

}
