/*
 * Builds guarantee contract data by remaining term. getDataSet gathers contracts of the selected
 * org and all its subordinate orgs. It tags each contract as mortgagetype or ensuretype, derives
 * term and termsort on the residual basis as of the enddate filter, and sums duty amounts per term
 * and type. It then pads missing term/type pairs with zero rows and sums again per term, and
 * buildData turns the result into chart rows ordered by termsort. For the tree report, buildMap
 * and groupHandler spread each row's amount into one of five term columns plus a total, and
 * dataHandler rolls a child's columns into its parent.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.anls.gm.DecisionAnlsHelper;
import kd.fi.psa.business.anls.gm.GuaranteeReportHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;
import kd.fi.psa.common.enums.GuaranteeTermEnum;
import kd.fi.psa.common.util.DateUtils;

/**
 * 图表 担保合同按期限分布图-根据担保剩余期限统计
 */
public class GuaranteeByResidualTermDiagramDataHandler extends GuaranteeDiagramHandler {

    private static final Log logger = LogFactory.getLog(GuaranteeByResidualTermDiagramDataHandler.class);

    /**
     * Field names shared by the queries, the chart column items and the row reads; DUTYAMOUNT is
     * also the only field reported by getAmountFields.
     */
    private static final String DUTYAMOUNT = "dutyamount";
    private static final String TERM = "term";
    private static final String TERMSORT = "termsort";
    private static final String IS_MORTGAGE_TYPE = "ismortgagetype";
    private static final String ORG = "org";
    /**
     * Term basis passed to addTermByType. Because it is fixed, the "original" check in
     * addEmptyRange is always false here, so overdue buckets do get padded.
     */
    private static final String RESIDUAL = "residual";

    public GuaranteeByResidualTermDiagramDataHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    @Override
    public List<Object[]> getColumnItems() {
        // Each item is key, localized label, Qing field type and a flag. The order amount, term,
        // termsort matches the Object[] built in buildData.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] { DUTYAMOUNT, ResManager.loadKDString("担保责任金额", "", "fi-psa-business"),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { TERM, ResManager.loadKDString("期限", "", "fi-psa-business"),
                QingFieldType.String.toNumber(), false });
        field.add(new Object[] { TERMSORT, ResManager.loadKDString("期限排序", "", "fi-psa-business"),
                QingFieldType.Number.toNumber(), false });
        return field;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        // getDataSet logs and returns null on any exception, so this check covers both a failed
        // query and an empty result.
        DataSet dataSet = getDataSet(paramMap);
        if (!ObjectUtils.isEmpty(dataSet)) {
            List<Object[]> tempData = new ArrayList<>();
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                Row rs = it.next();
                // Element order must follow getColumnItems; index 2 (termsort) is what the sort
                // below reads.
                Object[] dataItem = new Object[] {
                        rs.getBigDecimal(DUTYAMOUNT),
                        rs.getString(TERM),
                        rs.getInteger(TERMSORT)
                };
                tempData.add(dataItem);
            }
            // 先将数据按照期限排序
            tempData.sort((o1, o2) -> {
                // Ascending termsort gives the chart its term order. By the addEmptyRange example,
                // overdue (-1) comes before within one year (0).
                Integer termsort1 = (Integer) o1[2];
                Integer termsort2 = (Integer) o2[2];
                return termsort1.compareTo(termsort2);
            });
            // Rows are appended to the caller's list, and that same list is returned, also when
            // there is no data.
            data.addAll(tempData);
        }
        return data;
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        // Display labels for the tree report. list_actual holds overdue, list_target within one
        // year, and amount7, amount8 and amount9 hold the 1-3, 3-5 and 5+ year buckets, as filled
        // by handleCurrentCalculate.
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", new LocaleString("单位名称"));
        map.put("list_actual", new LocaleString("逾期"));
        map.put("list_target", new LocaleString("1年以内"));
        map.put("amount7", new LocaleString("1年-3年"));
        map.put("amount8", new LocaleString("3年-5年"));
        map.put("amount9", new LocaleString("5年以上"));
        map.put("totalamount", new LocaleString("合计金额"));
        return map;
    }

    @Override
    String[] getColumnKeys() {
        // Keys pair index by index with getColumnTypes; pid, rowid and isgroupnode carry the tree
        // structure rather than amounts.
        return new String[] {
                "list_org",
                "pid",
                "rowid",
                "isgroupnode",
                "list_actual",
                "list_target",
                "amount7",
                "amount8",
                "amount9",
                "totalamount" };
    }

    @Override
    DataType[] getColumnTypes() {
        // The fourth entry is the Boolean type for isgroupnode; the last six are the amount
        // buckets and the total.
        return new DataType[] {
                DataType.StringType,
                DataType.StringType,
                DataType.StringType,
                DateType.BooleanType,
                DataType.BigDecimalType,
                DataType.BigDecimalType,
                DataType.BigDecimalType,
                DataType.BigDecimalType,
                DataType.BigDecimalType,
                DataType.BigDecimalType };
    }

    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        // rowid is the org id as text, aliased from org in queryDataSet. Long.valueOf needs it to
        // be numeric.
        String orgId = next.getString("rowid");
        Map<String, Object> mapItem = new HashMap<>(16);
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", Long.valueOf(orgId));
        // Every bucket starts at zero, so unmatched buckets still show 0 and the getOrDefault
        // calls in handleCurrentCalculate always find a BigDecimal.
        mapItem.put("list_actual", BigDecimal.ZERO);
        mapItem.put("list_target", BigDecimal.ZERO);
        mapItem.put("amount7", BigDecimal.ZERO);
        mapItem.put("amount8", BigDecimal.ZERO);
        mapItem.put("amount9", BigDecimal.ZERO);
        mapItem.put("totalamount", BigDecimal.ZERO);
        handleCurrentCalculate(next, mapItem);
        return mapItem;
    }

    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        // A later row for an org already in the map adds its amount into that org's existing
        // buckets.
        handleCurrentCalculate(next, map);
    }

    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        // A parent may be a plain tree node with no rows of its own, so its id fields are filled
        // from the node the first time it is seen.
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
        }
        cur.put("pid", parent.get("rowid"));
        // Any map that receives a child becomes a group node.
        parent.put("isgroupnode", true);
        // Each bucket and the total go to handleParentCalculate separately, so the parent gets the
        // child's figures column by column.
        handleParentCalculate(parent, cur, "list_actual");
        handleParentCalculate(parent, cur, "list_target");
        handleParentCalculate(parent, cur, "amount7");
        handleParentCalculate(parent, cur, "amount8");
        handleParentCalculate(parent, cur, "amount9");
        handleParentCalculate(parent, cur, "totalamount");
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet dataset = null;
        try {
            Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
            // 获取该组织下的所有下级组织
            List<Long> orgIds = CommonReportServiceHelper.getAllSubordinateOrgs(orgId);
            // 筛选项-日期
            Object dateObj = paramMap.get("enddate");
            // enddate is parsed as "yyyy-MM-dd HH:mm:ss"; a missing value reaches the parser as
            // the text "null".
            Date queryDate = DateUtils.string2ToDate(String.valueOf(dateObj), "yyyy-MM-dd HH:mm:ss");
            // 查询所有符合条件担保合同
            DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, orgIds);
            // 保留：担保责任金额，结束日期，起始日期，担保方式
            allDs = allDs.select(new String[] { DUTYAMOUNT, "enddate",
                    "begindate", "guaranteeway" });
            // 设置是否是:ISMORTGAGETYPE
            String ismortgageType =
                    "case when guaranteeway='4' or guaranteeway='5' then 'mortgagetype' else 'ensuretype' end";
            // Rows whose guaranteeway is '4' or '5' become mortgagetype, all others ensuretype.
            // The flag lets addEmptyRange pad per type before the second groupBy drops it.
            allDs = allDs.addField(ismortgageType, IS_MORTGAGE_TYPE);
            // 增加期限、排序字段
            // 这里增加计算基准：剩余期限
            allDs = GuaranteeReportHelper.addTermByType(allDs, RESIDUAL, queryDate, true);

            // 期限、期限排序、ismortgagetype分组
            allDs = allDs.groupBy(new String[] { TERM, TERMSORT, IS_MORTGAGE_TYPE }).sum(DUTYAMOUNT).finish();
            // Padding runs on the aggregated rows so that each term/type pair is checked once.
            // Zero rows leave the sums unchanged but make every term bucket appear in the chart.
            allDs = addEmptyRange(allDs);
            // 期限、期限排序分组，不用区分担保方式/抵押方式了
            dataset = allDs.groupBy(new String[] { TERM, TERMSORT }).sum(DUTYAMOUNT).finish();

            // Unit conversion is applied last, to the summed per-term amounts.
            dataset = convertAmountUnit(dataset, paramMap);
        } catch (Exception e) {
            // On failure the error is logged and null is returned; buildData then yields no rows.
            logger.error(e);
        }
        return dataset;
    }

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = queryParam.getCustomParam();
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);

        // 获取该组织下的所有下级组织
        List<Long> orgIds = CommonReportServiceHelper.getAllSubordinateOrgs(orgId);
        // This path takes its date from DecisionAnlsHelper.getQueryDate instead of parsing enddate
        // itself.
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 查询所有符合条件担保合同
        DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, orgIds);

        // 设置是否是抵押方式:mortgagetype or 担保方式:ensuretype
        String ismortgageType =
                "case when guaranteeway='4' or guaranteeway='5' then 'mortgagetype' else 'ensuretype' end";
        allDs = allDs.addField(ismortgageType, IS_MORTGAGE_TYPE);

        // Unlike getDataSet, nothing is grouped here. Each contract stays a row carrying org, a
        // rowid copy of org for buildMap, and a constant termType.
        DataSet dataset = allDs.select(new String[] { DUTYAMOUNT, "enddate",
                "begindate",
                IS_MORTGAGE_TYPE, ORG, "'" + RESIDUAL + "' as termType", "org as rowid" });

        // 增加期限、排序字段
        dataset = GuaranteeReportHelper.addTermByType(dataset, RESIDUAL, queryDate, false);

        dataset = convertAmountUnit(dataset, paramMap);
        return dataset;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only dutyamount is declared as an amount field.
        Set<String> fields = new HashSet<>(8);
        fields.add(DUTYAMOUNT);
        return fields;
    }

    private void handleCurrentCalculate(Row next, Map<String, Object> mapItem) {
        // termsort picks exactly one bucket; a value matching none of the five still adds to
        // totalamount. Example: termsort for within one year and amount 20 on a fresh map gives
        // list_target 20 and totalamount 20.
        int termsort = next.getInteger(TERMSORT);
        BigDecimal amt = next.getBigDecimal(DUTYAMOUNT);
        if (GuaranteeTermEnum.OVERDUE.getIndex() == termsort) {
            mapItem.put("list_actual", amt.add((BigDecimal) mapItem.getOrDefault("list_actual", BigDecimal.ZERO)));
        } else if (GuaranteeTermEnum.IN_ONEYEAR.getIndex() == termsort) {
            mapItem.put("list_target", amt.add((BigDecimal) mapItem.getOrDefault("list_target", BigDecimal.ZERO)));
        } else if (GuaranteeTermEnum.ONEYEAR_TO_THREEEYEAR.getIndex() == termsort) {
            mapItem.put("amount7", amt.add((BigDecimal) mapItem.getOrDefault("amount7", BigDecimal.ZERO)));
        } else if (GuaranteeTermEnum.THREEEYEAR_TO_FIVEYEAR.getIndex() == termsort) {
            mapItem.put("amount8", amt.add((BigDecimal) mapItem.getOrDefault("amount8", BigDecimal.ZERO)));
        } else if (GuaranteeTermEnum.MORE_THEN_FIVEYEAR.getIndex() == termsort) {
            mapItem.put("amount9", amt.add((BigDecimal) mapItem.getOrDefault("amount9", BigDecimal.ZERO)));
        }
        mapItem.put("totalamount", amt.add((BigDecimal) mapItem.getOrDefault("totalamount", BigDecimal.ZERO)));
    }

    /**
     * <pre>
     *      如果给定期限范围内不存在数据，添加空缺数据补齐。
     *      {
     *      term      termsort    ismortgagetype  dutyamount
     *      逾期（原有数据）       -1        ensuretype      10
     *      逾期（新增补齐1）      -1        mortgagetype    0
     *      逾期（新增补齐2）      -1        ensuretype      0
     *      1年以内（原有数据）    0         mortgagetype    20
     *      1年以内（新增补齐3）   0         ensuretype      0
     *      1年-3年（原有数据）    1         mortgagetype    5
     *      1年-3年（原有数据）    1         ensuretype      8
     *      …………
     *      }
     * </pre>
     */
    private DataSet addEmptyRange(DataSet ds) {
        // Each term is checked for both guarantee types, giving up to two padding rows per term.
        List<String> isMortgageTypes = Arrays.asList("mortgagetype", "ensuretype");
        RowMeta rowMeta = ds.getRowMeta();
        for (GuaranteeTermEnum guaranteeTermEnum : GuaranteeTermEnum.values()) {
            if ("original".equals(RESIDUAL) && GuaranteeTermEnum.OVERDUE == guaranteeTermEnum) {
                // 原始期限没有逾期，不进行补齐
                continue;
            }
            // 如果是未知期限，不进行补齐
            if (GuaranteeTermEnum.UNKNOWN == guaranteeTermEnum) {
                // Rows with an unknown term are never padded.
                continue;
            }
            for (String isMortgageType : isMortgageTypes) {
                // Example condition: termsort=0 and ismortgagetype='mortgagetype'.
                String filterConditions = String.format("termsort=%1$s and ismortgagetype='%2$s'", guaranteeTermEnum.getIndex(), isMortgageType);
                // The filter runs on a copy so that ds stays usable for the later checks and the
                // union.
                if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                    // Values follow rowMeta order: term, termsort, ismortgagetype, then the summed
                    // dutyamount from the first groupBy, with a zero amount.
                    DataSet bizDs = DecisionAnlsHelper.createRow(getClass().getName(), rowMeta.getFieldNames(),
                            rowMeta.getDataTypes(), Collections.singletonList(new Object[] {
                            guaranteeTermEnum.getText().loadKDString(), guaranteeTermEnum.getIndex(), isMortgageType, 0d }));
                    ds = ds.union(bizDs);
                }
            }
        }
        // The returned set is the input plus any padding rows.
        return ds;
    }

}
