/*
 * Lists trades whose result is sham_trade as flat rows, with no tree roll-up: dataHandler and
 * groupHandler do nothing, and setTreeReportList turns the tree view off. getValues emits one row
 * per query row, built by buildMap. buildData merges rows that share org, risk type and
 * counterparty into one chart entry with the summed amount, ranked largest first. Clicking an
 * amount drills down with filters taken from the clicked row's values.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.TreeReportListEvent;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public class FictitiousTradeXJJYListHandler extends FictitiousTradeBaseHandler {

    /**
     * These keys are shared by buildMap, the column definitions and the drill-down filters, so
     * renaming one changes all of them together.
     */
    public static final String LIST_ORG = "list_org";
    public static final String ORG = "org";
    public static final String TEXT_1 = "text1";
    public static final String TEXT_2 = "text2";
    public static final String BASEDATAFIELD = "basedatafield";
    public static final String DATETIMEFIELD = "datetimefield";
    public static final String LIST_ACTUAL = "list_actual";

    public FictitiousTradeXJJYListHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    @Override
    List<String> getSXJG() {
        List<String> res = new ArrayList<>(1);
        res.add("sham_trade");
        return res;
    }

    /**
     * Copies one query row into a map. list_org holds the row's rowid and org holds the org name.
     * The amount is read as a BigDecimal because buildData sums it with BigDecimal.add.
     */
    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>();

        mapItem.put(ORG, next.get("org.name"));
        mapItem.put(LIST_ORG, next.get("rowid"));
        mapItem.put(TEXT_1, next.get("typename"));
        mapItem.put(TEXT_2, next.get("counterparty"));
        mapItem.put(BASEDATAFIELD, next.get("mainobject.id"));
        mapItem.put(DATETIMEFIELD, next.get("tradingtime"));
        mapItem.put(LIST_ACTUAL, next.getBigDecimal("tradingamount"));

        return mapItem;
    }

    /**
     * Left empty so that each detail row stays independent; no counts roll up into parents.
     */
    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {

    }


    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put(LIST_ORG,new LocaleString("公司"));
        map.put(TEXT_1,new LocaleString("风险分类"));
        map.put(TEXT_2,new LocaleString("交易对手"));
        map.put(BASEDATAFIELD,new LocaleString("业务单据"));
        map.put(DATETIMEFIELD,new LocaleString("交易时间"));
        map.put(LIST_ACTUAL,new LocaleString("风险金额"));
        return map;
    }

    /**
     * The org name under ORG is not a report column; the company column shows list_org. The order
     * must match getColumnTypes.
     */
    @Override
    String[] getColumnKeys() {
        return new String[]{
                LIST_ORG,
                TEXT_1,
                TEXT_2,
                BASEDATAFIELD,
                DATETIMEFIELD,
                LIST_ACTUAL,
        };
    }

    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{
                DataType.StringType,
                DataType.StringType,
                DataType.StringType,
                DataType.StringType,
                DataType.DateType,
                DataType.BigDecimalType,
        };
    }

    /**
     * Unlike a grouped report, every query row becomes exactly one output row, with values in
     * getColumnKeys order.
     */
    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        Collection<Object[]> returnValue = new ArrayList<>(16);

        List<QFilter> customFilter = reportQueryParam.getCustomFilter();
        try (DataSet ds = getDataSet(customFilter.toArray(new QFilter[]{}))) {
            String[] columnKeys = getColumnKeys();
            while (ds.hasNext()) {
                Row next = ds.next();
                Map<String, Object> map = buildMap(next, customParam);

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

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"list_org", ResManager.loadKDString("公司","","",new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
        field.add(new Object[]{"text1", ResManager.loadKDString("风险分类","","",new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
        field.add(new Object[]{"text2", ResManager.loadKDString("交易对手","","",new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
        field.add(new Object[]{"list_actual", ResManager.loadKDString("风险金额","","",new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
        return field;
    }

    /**
     * Reads all rows and groups them by list_org, text1 and text2 concatenated as strings, so
     * list_org must be non-null. For example, two rows with the same org, type and counterparty
     * and amounts 100 and 50 become one entry of 150. The org name is taken from the first row of
     * each group.
     */
    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        List<Map<String, Object>> nodeMap = new ArrayList<>(16);
        //单据数据
        DataSet ds = getQueryDataSet(paramMap);
        try (DataSet ds0 = ds) {
            while (ds.hasNext()) {
                Row next = ds.next();
                nodeMap.add(buildMap(next, paramMap));
            }
        }
        List<Object[]> data1 = new ArrayList<>(16);

        Map<String, List<Map<String, Object>>> collect = nodeMap.stream().collect(Collectors.groupingBy(map -> map.get(LIST_ORG).toString() + map.get(TEXT_1) + map.get(TEXT_2)));
        collect.forEach((k, v) -> {
            Map<String, Object> map = v.get(0);
            // The sum starts from ZERO, so it is never null, but a row with a null amount makes
            // add throw.
            BigDecimal sum = v.stream().map(e -> (BigDecimal) e.get(LIST_ACTUAL)).reduce(BigDecimal.ZERO, BigDecimal::add);
            data1.add(new Object[]{map.get(ORG), map.get(TEXT_1), map.get(TEXT_2), sum});
        });
        // Ranks by summed amount, largest first. The ranked entries are appended after anything
        // already in data.
        data1.sort(Comparator.comparing((Object[] v) -> (BigDecimal) v[3], Comparator.reverseOrder()));
        data.addAll(data1);
        return data;
    }

    /**
     * Forces a flat list display instead of a tree.
     */
    @Override
    public void setTreeReportList(TreeReportListEvent evt) {
        evt.setTreeReportList(false);
    }

    /**
     * Only the amount column is clickable.
     */
    @Override
    public Set<String> getHyperLinkKey() {
        return Sets.newHashSet(LIST_ACTUAL);
    }

    @Override
    public void addHyperLinkFilter(HyperLinkClickEvent evt, ReportQueryParam qpm, IDataModel iDataModel) {
        super.addHyperLinkFilter(evt, qpm, iDataModel);
        // 获取被点击某元素的值
        DynamicObject rowData = evt.getRowData();
        long orgId = rowData.getDynamicObject(LIST_ORG).getLong("id");
        qpm.getCustomFilter().add(new QFilter("org", "=", orgId));
        qpm.getCustomFilter().add(new QFilter("typename", "=", rowData.getString(TEXT_1)));
        qpm.getCustomFilter().add(new QFilter("counterparty", "=", rowData.getString(TEXT_2)));
        qpm.getCustomFilter().add(new QFilter("mainobject", "=", rowData.getDynamicObject(BASEDATAFIELD).getPkValue()));
        qpm.getCustomFilter().add(new QFilter("tradingtime", "=", rowData.getDate(DATETIMEFIELD)));
    }
}
