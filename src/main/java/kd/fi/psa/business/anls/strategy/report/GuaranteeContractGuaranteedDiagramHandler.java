/*
 * Builds the guarantee-liability report and chart for a selected organisation and all its
 * subordinates, splitting each contract's duty amount into inner-group and outer-group parts.
 * getAllDataSet loads the contracts, derives inneramount and noinneramount from isinner, sums them
 * per org and isinner value, and scales the amounts by the chosen unit. buildMap, groupHandler and
 * dataHandler fill per-org maps holding list_actual, list_target and totalamount. buildData reads
 * the selected org's map from calculate, keyed by the id as a string, while getColumnKeys and
 * getColumnTypes shape the tree-list rows.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.anls.gm.GuaranteeReportHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 *  担保合同总额-被担保汇总
 */
public class GuaranteeContractGuaranteedDiagramHandler extends GuaranteeDiagramHandler {
    private static final Log logger = LogFactory.getLog(GuaranteeContractGuaranteedDiagramHandler.class);


    /**
     * Stores the report type that getFilterControlMap later returns under "type".
     */
    public GuaranteeContractGuaranteedDiagramHandler(AnlsCommonTypeEnum anlsCommonTypeEnum){
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    /**
     * Each entry is a key, a display name, a Qing field type code and a flag. The order must match
     * the four values in each row that buildData adds.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {"inneramount", ResManager.loadKDString("对集团内担保责任总额", "", "fi-psa-business"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {"noinneramount", ResManager.loadKDString("对集团外担保责任总额", "", "fi-psa-business"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {"isinner", ResManager.loadKDString("被担保人类型", "", "fi-psa-business"), QingFieldType.String.toNumber(), false});
        field.add(new Object[] {"dutyamount", ResManager.loadKDString("担保责任总额", "", "fi-psa-business"), QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        // A null data set adds no chart rows, and data is returned unchanged.
        DataSet dataSet = getDataSet(paramMap);
        if (!ObjectUtils.isEmpty(dataSet)) {
            Long orgId = CommonReportServiceHelper.getParamId("bos_org",paramMap);
            // Only the selected org's entry is read from the calculated maps.
            Map<String, Map<String,Object>> calculate = calculate(dataSet, Collections.singletonList(orgId), paramMap);
            Map<String, Object> value = calculate.get(String.valueOf(orgId));
            if (!ObjectUtils.isEmpty(value)) {
                BigDecimal amt = (BigDecimal)value.getOrDefault("list_actual", BigDecimal.ZERO);
                // Zero totals are skipped, so a chart may hold one, two or no rows. For example,
                // list_actual 300 and list_target 0 give the single row {300, 0, inner label,
                // 300}.
                if (amt.compareTo(BigDecimal.ZERO) != 0) {
                    //对集团内
                    Object[] dataItem = new Object[]{amt, BigDecimal.ZERO, getInnerType(), amt};
                    data.add(dataItem);
                }
                amt = (BigDecimal)value.getOrDefault("list_target", BigDecimal.ZERO);
                if (amt.compareTo(BigDecimal.ZERO) != 0) {
                    //对集团外
                    Object[] dataItem = new Object[]{BigDecimal.ZERO, amt, getNoInnerType(), amt};
                    data.add(dataItem);
                }
            }
        }
        return data;
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", new LocaleString("单位名称"));
        map.put("list_actual", new LocaleString("对集团内企业担保"));
        map.put("list_target", new LocaleString("对集团外企业担保"));
        map.put("totalamount", new LocaleString("合计"));
        return map;
    }

    @Override
    String[] getColumnKeys() {
        // Positions must line up with getColumnTypes. getValues fills each row in this order,
        // defaulting pid to "0" and isgroupnode to false.
        return new String[]{"list_org","pid","rowid","isgroupnode","list_actual","list_target","totalamount"};
    }

    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{DataType.StringType,DataType.StringType,DataType.StringType, DateType.BooleanType, DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType};
    }


    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        // Creates the first map for an org. rowid keeps the string id and list_org the numeric id.
        // The three amounts start at zero before this row's sums are added.
        Map<String, Object> mapItem = new HashMap<>(16);
        String orgId = next.getString("rowid");
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", Long.valueOf(orgId));
        mapItem.put("list_actual", BigDecimal.ZERO);
        mapItem.put("list_target", BigDecimal.ZERO);
        mapItem.put("totalamount", BigDecimal.ZERO);
        handleCurrentCalculate(next, mapItem);
        return mapItem;
    }



    /**
     * An org can have one grouped row per isinner value. Later rows for the same org are therefore
     * added to the existing map rather than replacing it.
     */
    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        handleCurrentCalculate(next, map);
    }

    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        // A parent with no rows of its own starts as an empty map, so its id is taken from the
        // tree node.
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
        }
        // Links the child to its parent for the tree list, marks the parent as a group node, then
        // adds the child's three amounts to the parent's. For example, parent list_actual 100 plus
        // child 40 gives 140.
        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);
        handleParentCalculate(parent, cur, "list_actual");
        handleParentCalculate(parent, cur, "list_target");
        handleParentCalculate(parent, cur, "totalamount");
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // bos_org is put into the custom params by beforeQuery in GuaranteeDiagramHandler.
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        return getAllDataSet(paramMap, orgId);
    }

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = queryParam.getCustomParam();
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        return getAllDataSet(paramMap, orgId);
    }

    @Override
    protected Set<String> getAmountFields(){
        Set<String> fields = new HashSet<>(8);
        fields.add("inneramount");
        fields.add("noinneramount");
        fields.add("dutyamount");
        return fields;
    }

    protected DataSet getAllDataSet(Map<String, Object> paramMap, long orgId) {
        DataSet dataset = null;
        // Every subordinate org is included so that child rows exist for the tree.
        List<Long> orgIds = CommonReportServiceHelper.getAllSubordinateOrgs(orgId);
        try {
            DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, orgIds);
            // A contract with isinner 'inner' and dutyamount 500 yields inneramount 500 and
            // noinneramount 0. Any value other than 'inner' or 'noinner' gives 0 in both.
            String props = "org,isinner,dutyamount,org as rowid," +
                    "case when isinner='inner' then dutyamount else 0 end as inneramount," +
                    "case when isinner='noinner' then dutyamount else 0 end as noinneramount";
            dataset = allDs.select(props);
            // Grouping by org and isinner leaves at most one row per org and isinner value, with
            // all three amounts summed.
            dataset = dataset.groupBy(new String[]{"org", "rowid","isinner"}).
                    sum("dutyamount").
                    sum("inneramount").
                    sum("noinneramount").
                    finish();
            dataset = this.convertAmountUnit(dataset, paramMap);
        } catch (Exception e) {
            logger.error(e);
        }
        return dataset;
    }

    /**
     * Adds the row's summed amounts to the values already in the map, counting missing keys as
     * zero. For example, an inner row of 200 on a map holding list_actual 100 leaves 300.
     */
    private void handleCurrentCalculate(Row next, Map<String, Object> mapItem) {
        mapItem.put("list_actual", next.getBigDecimal("inneramount").add((BigDecimal)mapItem.getOrDefault("list_actual", BigDecimal.ZERO)));
        mapItem.put("list_target",  next.getBigDecimal("noinneramount").add((BigDecimal)mapItem.getOrDefault("list_target", BigDecimal.ZERO)));
        mapItem.put("totalamount",  next.getBigDecimal("dutyamount").add((BigDecimal)mapItem.getOrDefault("totalamount", BigDecimal.ZERO)));
    }

    private String getInnerType(){
        return ResManager.loadKDString("对集团内", "", "fi-psa-business");
    }

    private String getNoInnerType(){
        return ResManager.loadKDString("对集团外", "", "fi-psa-business");
    }

}
