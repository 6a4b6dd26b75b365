/*
 * Ranks the selected org's direct child orgs by their amount6_total and gives each child's share
 * of the selected org's total. It loads the loan-bill data set, runs calculate for the selected
 * org, and reads one map per child by the child's id. Shares are rounded to four decimals with
 * HALF_UP. Rows are sorted from the largest amount down before being appended to data.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.tree.TreeNode;
import kd.fi.psa.business.anls.strategy.DebtAnlsSeriviceHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

/**
 * 下属单位供金额度排名表
 */
public class SubContributionRankingHandler extends FinancingDiagramHandler {
    public SubContributionRankingHandler(AnlsCommonTypeEnum anlsCommonTypeEnum){
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }
    @Override
    public List<Object[]> getColumnItems() {
        // Columns A, B and C match the name, amount and share in each row.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"A", ResManager.loadKDString("组织", "", "fi-psa-business"), QingFieldType.String.toNumber(),false});
        field.add(new Object[]{"B", ResManager.loadKDString("金额", "", "fi-psa-business"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"C", ResManager.loadKDString("集团占比", "", "fi-psa-business"), QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
        try (DataSet allDs = DebtAnlsSeriviceHelper.queryLoanBillDataSetExcludeInnerUnit(paramMap,getAnlsModelTableNumber());){
            // An empty data set, or an org without direct children, gives null. An org with no
            // calculated value returns data unchanged.
            if (allDs.isEmpty()) {
                return null;
            }
            Long orgId = CommonReportServiceHelper.getParamId("bos_org",paramMap);
            Map<String, Map<String,Object>> calculate = calculate(allDs, Collections.singletonList(orgId), paramMap);
            Map<String, Object> value = calculate.get(String.valueOf(orgId));
            if (ObjectUtils.isEmpty(value)) {
                return data;
            }
            List<TreeNode> children = CommonReportServiceHelper.getDirectChild(orgId);
            // A missing total counts as zero, and then every share stays zero.
            BigDecimal totalAmount = (BigDecimal)value.getOrDefault("amount6_total", BigDecimal.ZERO);
            if (!ObjectUtils.isEmpty(children)) {
                List<Object[]> tempData = new ArrayList<>(children.size());
                BigDecimal amountRatio = BigDecimal.ZERO;
                for (TreeNode child : children) {
                    // Children without a calculated map are left out of the ranking.
                    Map<String, Object> childValue = calculate.get(child.getId());
                    if (!ObjectUtils.isEmpty(childValue)) {
                        BigDecimal childAmount = (BigDecimal)childValue.getOrDefault("amount6_total", BigDecimal.ZERO);
                        if (BigDecimal.ZERO.compareTo(totalAmount) != 0) {
                            // For example, a child amount of 250 and a total of 1000 give 0.2500.
                            amountRatio = childAmount.divide(totalAmount, 4, RoundingMode.HALF_UP);
                        }
                        Object[] dataItem = new Object[]{childValue.get("orgname"), childAmount, amountRatio};
                        tempData.add(dataItem);
                    }
                }
                // Sorts in descending order of amount, so the largest contributor comes first.
                tempData.sort((o1,o2) -> {
                    BigDecimal amount1 =  (BigDecimal)o1[1];
                    BigDecimal amount2 =  (BigDecimal)o2[1];
                    return amount2.compareTo(amount1);
                });
                data.addAll(tempData);
                return data;
            }
        }
        return null;
    }

}
