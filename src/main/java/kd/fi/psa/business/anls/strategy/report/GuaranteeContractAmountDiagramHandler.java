/*
 * Computes how much guarantee duty each direct subordinate of the selected org carries and its
 * share of the selected org's total. getAllDataSet sums dutyamount per org across the selected org
 * and all its subordinates. buildData passes that to calculate, rooted at the selected org, and
 * reads the root total and each direct child's total from the maps keyed by org id. It then
 * resolves names, computes ratios and sorts by amount descending. buildMap, groupHandler and
 * dataHandler accumulate totalamount per org and roll children into parents.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.anls.gm.GuaranteeReportHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 * 图表 被担保单位/被担保单位大类担保总额，取当前选择组织的下级组织进行统计
 */
public class GuaranteeContractAmountDiagramHandler extends GuaranteeDiagramHandler {

    private static final Log logger = LogFactory.getLog(GuaranteeContractGuaranteedDiagramHandler.class);

    public GuaranteeContractAmountDiagramHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Item order (name, amount, share) matches the Object[] built in buildData.
        field.add(new Object[] { "org", ResManager.loadKDString("单位名称", "", "fi-psa-business"),
                QingFieldType.String.toNumber(), false });
        field.add(new Object[] { "dutyamount", ResManager.loadKDString("担保责任总额", "", "fi-psa-business"),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "percent", ResManager.loadKDString("占比", "", "fi-psa-business"),
                QingFieldType.Number.toNumber(), false });
        return field;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        DataSet dataSet = getDataSet(paramMap);
        if (!ObjectUtils.isEmpty(dataSet)) {
            Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
            // Only the selected org is passed as root; the result is keyed by org id as text.
            Map<String, Map<String, Object>> calculate = calculate(dataSet, Collections.singletonList(orgId), paramMap);
            // 获取当前组织，作为查找所有直接下级的基准
            Map<String, Object> value = calculate.get(String.valueOf(orgId));

            // With no entry for the selected org, the caller's list is returned unchanged.
            if (!ObjectUtils.isEmpty(value)) {
                List<TreeNode> children = CommonReportServiceHelper.getDirectChild(orgId);
                BigDecimal totalAmount = (BigDecimal) value.getOrDefault("totalamount", BigDecimal.ZERO);
                if (!ObjectUtils.isEmpty(children)) {
                    List<Object[]> tempData = new ArrayList<>();
                    for (TreeNode child : children) {
                        // Children with no entry in the result are left out of the chart.
                        Map<String, Object> childValue = calculate.get(child.getId());
                        if (!ObjectUtils.isEmpty(childValue)) {
                            BigDecimal childAmount = (BigDecimal) childValue.getOrDefault("totalamount", BigDecimal.ZERO);
                            // The name comes from guaranteeorgtext first. If it is empty, the
                            // bos_org record is loaded from cache by id, and an empty string is
                            // used as the final fallback.
                            Object orgName = childValue.get("orgname");
                            if (ObjectUtils.isEmpty(orgName)) {
                                QFilter orgFilter = new QFilter("id", "=", childValue.get("list_org"));
                                DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                                        "id,number,name", orgFilter.toArray());
                                if (!ObjectUtils.isEmpty(orgObj)) {
                                    orgName = orgObj.getString("name");
                                }
                            }
                            if (ObjectUtils.isEmpty(orgName)) {
                                orgName = "";
                            }
                            // The share is a ratio rounded to 4 places, not a percentage. Example:
                            // child 30 of total 120 gives 0.2500.
                            Object[] dataItem = new Object[] {
                                    orgName,
                                    childAmount,
                                    totalAmount.signum() == 0 ? BigDecimal.ZERO : childAmount.divide(totalAmount, 4, RoundingMode.HALF_UP)
                            };
                            tempData.add(dataItem);
                        }
                    }
                    // Descending amount puts the largest child first.
                    tempData.sort((o1, o2) -> {
                        BigDecimal amount1 = (BigDecimal) o1[1];
                        BigDecimal amount2 = (BigDecimal) o2[1];
                        return amount2.compareTo(amount1);
                    });
                    data.addAll(tempData);
                }
            }
        }
        return data;
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", new LocaleString("单位名称"));
        map.put("totalamount", new LocaleString("担保责任总额"));
        return map;
    }

    @Override
    String[] getColumnKeys() {
        // Keys pair index by index with getColumnTypes.
        return new String[] {
                "list_org",
                "orgname",
                "pid",
                "rowid",
                "isgroupnode",
                "totalamount" };
    }

    @Override
    DataType[] getColumnTypes() {
        return new DataType[] {
                DataType.StringType,
                DataType.StringType,
                DataType.StringType,
                DataType.StringType,
                DateType.BooleanType,
                DataType.BigDecimalType };
    }

    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<>(16);
        // rowid carries the org id as text, selected as org in getAllDataSet.
        String orgId = next.getString("rowid");
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", Long.valueOf(orgId));
        mapItem.put("totalamount", BigDecimal.ZERO);
        // orgname is taken from the row that creates the map; groupHandler only adds amounts and
        // never changes the name.
        mapItem.put("orgname", next.getString("orgname"));
        handleCurrentCalculate(next, mapItem);
        return mapItem;
    }

    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        handleCurrentCalculate(next, map);
    }

    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        // A parent known only from the tree gets its id fields from the node the first time it is
        // seen.
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
        }
        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);
        // Only the total rolls up, since this handler keeps no term buckets.
        handleParentCalculate(parent, cur, "totalamount");
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        // The chart and the report both read the same aggregated set.
        return getAllDataSet(paramMap, orgId);
    }

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = queryParam.getCustomParam();
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        return getAllDataSet(paramMap, orgId);
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(8);
        fields.add("dutyamount");
        return fields;
    }

    protected DataSet getAllDataSet(Map<String, Object> paramMap, long orgId) {
        DataSet dataset = null;
        // 获取所有下级组织
        List<Long> orgIds = CommonReportServiceHelper.getAllSubordinateOrgs(orgId);

        try {
            // 查询所有符合条件担保合同
            DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, orgIds);
            // org is duplicated as rowid so that buildMap can read the id under the tree key.
            String props = "org,guaranteeorgtext as orgname,dutyamount,org as rowid";
            dataset = allDs.select(props);
            // Gives one row per distinct org and name pair, with dutyamount summed.
            dataset = dataset.groupBy(new String[] { "org", "orgname", "rowid" }).sum("dutyamount").finish();
            dataset = convertAmountUnit(dataset, paramMap);
        } catch (Exception e) {
            // Failures are logged and null is returned, which buildData treats as no data.
            logger.error(e);
        }
        return dataset;
    }

    private void handleCurrentCalculate(Row next, Map<String, Object> mapItem) {
        // Adds this row's dutyamount to the running total; buildMap seeds it with zero first.
        mapItem.put("totalamount", next.getBigDecimal("dutyamount").add((BigDecimal) mapItem.getOrDefault("totalamount", BigDecimal.ZERO)));
    }
}
