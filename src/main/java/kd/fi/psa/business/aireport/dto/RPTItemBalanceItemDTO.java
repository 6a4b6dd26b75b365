/*
 * A balance-sheet line item that computes its current amount, a comparison amount chosen by the
 * benchmark mode, the change between them and the change rate. validate then decides whether the
 * item is significant enough to report. calculate must run before validate, because validate reads
 * the period base amount and change rate that calculate sets. Base amounts stay unconverted, and
 * each display amount is derived from its base through AIReportHelper.getAmountByUnit with the
 * param's unitDivide.
 */
package kd.fi.psa.business.aireport.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.aireport.AIReportHelper;
import kd.fi.psa.common.enums.RPTItemBenchmarksEnum;
import kd.fi.psa.common.util.PeriodIdUtils;

public class RPTItemBalanceItemDTO extends RPTItemItemDTO {

    private static final long serialVersionUID = 6373995245376286016L;

    /**
     * 变动基准额
     */
    private BigDecimal changeBaseAmount;

    /**
     * 变动额
     */
    private BigDecimal changeAmount;

    /**
     * 变动率
     */
    private BigDecimal changeRate;

    public RPTItemBalanceItemDTO(DynamicObject data) {
        super(data);
    }

    /**
     * periodMap is keyed by period id. YOY and QOQ look up the comparison row there using the ids
     * PeriodIdUtils derives from param.getPeriodId().
     */
    public void calculate(DynamicObject data, Map<Long, DynamicObject> periodMap, RPTItemFasindexParam param) {
        // 单位
        int unitdevide = param.getUnitDivide();

        // 当期基准值
        BigDecimal periodBaseAmount = AIReportHelper.getAmount(data, "cmdemo001_00006");
        this.setPeriodBaseAmount(periodBaseAmount);
        this.setPeriodAmount(AIReportHelper.getAmountByUnit(unitdevide, periodBaseAmount));

        // 基准期基准值
        BigDecimal benchmarksBaseAmount = BigDecimal.ZERO;
        String benchmarks = param.getBenchmarks();
        long periodId = param.getPeriodId();
        // YOY reads cmdemo001_00006 from last year's same period, YTD reads cmdemo001_00009 from
        // the current data, and QOQ reads cmdemo001_00006 from last month. Any other mode leaves
        // the benchmark at zero.
        if (RPTItemBenchmarksEnum.YOY.getValue().equals(benchmarks)) {
            // 同比 取上年同期
            DynamicObject lastYearData = periodMap.get(PeriodIdUtils.getSamePeriodLastYear(periodId));
            benchmarksBaseAmount = AIReportHelper.getAmount(lastYearData, "cmdemo001_00006");
        } else if (RPTItemBenchmarksEnum.YTD.getValue().equals(benchmarks)) {
            // 年初至今 取本年初数
            benchmarksBaseAmount = AIReportHelper.getAmount(data, "cmdemo001_00009");
        } else if (RPTItemBenchmarksEnum.QOQ.getValue().equals(benchmarks)) {
            // 环比 取上月
            DynamicObject lastMonthData = periodMap.get(PeriodIdUtils.getLastMonth(periodId));
            benchmarksBaseAmount = AIReportHelper.getAmount(lastMonthData, "cmdemo001_00006");
        }
        this.setBenchmarksBaseAmount(benchmarksBaseAmount);
        this.setBenchmarksAmount(AIReportHelper.getAmountByUnit(unitdevide, benchmarksBaseAmount));

        // 变动基准值
        BigDecimal changeBaseAmount = periodBaseAmount.subtract(benchmarksBaseAmount);
        // The change is the current base minus the benchmark base, both unconverted. For example,
        // 120 - 100 = 20.
        this.setChangeBaseAmount(changeBaseAmount);
        this.setChangeAmount(AIReportHelper.getAmountByUnit(unitdevide, changeBaseAmount));
        // A zero benchmark leaves changeRate null, which avoids division by zero; validate treats
        // that null as failing the rate test.
        if (BigDecimal.ZERO.compareTo(benchmarksBaseAmount) != 0) {
            // 计算变动率
            BigDecimal changeRate = changeBaseAmount.divide(benchmarksBaseAmount, 4, BigDecimal.ROUND_HALF_UP);
            // The rate is kept to 4 decimal places, rounded half up. For example, 20 / 100 gives
            // 0.2000, and 1 / 3 gives 0.3333.
            this.setChangeRate(changeRate);
        }
    }

    /**
     * totalItemNubers lists the item numbers that always pass. assetTotal is the divisor for the
     * share-of-assets test.
     */
    public boolean validate(BigDecimal assetTotal, List<String> totalItemNubers) {
        // 合计项目直接通过
        if (totalItemNubers.contains(this.getItemNumber())) {
            return true;
        }
        // Without a non-zero asset total, a non-total item cannot be measured and is rejected.
        if (assetTotal == null || assetTotal.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        // 校验总资产占比
        BigDecimal assetTotalRate = this.getPeriodBaseAmount().divide(assetTotal, 4, RoundingMode.HALF_UP);
        // 绝对值是否大于0.003
        if (assetTotalRate.abs().compareTo(new BigDecimal("0.003")) > 0) {
            // The share of total assets is rounded to 4 places and must exceed 0.003. For example,
            // 40 / 10000 = 0.0040 passes, while 30 / 10000 = 0.0030 falls through to the rate
            // test.
            return true;
        }
        // 校验变动率
        BigDecimal changeRate = this.getChangeRate();
        if (changeRate == null) {
            return false;
        }
        // The absolute rate must exceed 0.03. For example, -0.0500 passes and 0.0300 does not.
        return changeRate.abs().compareTo(new BigDecimal("0.03")) > 0;
    }

    public BigDecimal getChangeAmount() {
        return changeAmount;
    }

    public void setChangeAmount(BigDecimal changeAmount) {
        this.changeAmount = changeAmount;
    }

    public BigDecimal getChangeRate() {
        return changeRate;
    }

    public void setChangeRate(BigDecimal changeRate) {
        this.changeRate = changeRate;
    }

    public BigDecimal getChangeBaseAmount() {
        return changeBaseAmount;
    }

    public void setChangeBaseAmount(BigDecimal changeBaseAmount) {
        this.changeBaseAmount = changeBaseAmount;
    }
}
