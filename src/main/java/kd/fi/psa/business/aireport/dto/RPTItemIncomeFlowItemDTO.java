/*
 * An income-statement or cash-flow line item that fills its current amount from field
 * cmdemo001_00008 and a benchmark amount chosen by the benchmark mode. Both amounts are stored
 * unconverted and converted with the param's unitDivide. Unlike the balance-sheet item, it
 * computes no change amount or change rate.
 */
package kd.fi.psa.business.aireport.dto;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.aireport.AIReportHelper;
import kd.fi.psa.common.enums.RPTItemBenchmarksEnum;
import kd.fi.psa.common.util.PeriodIdUtils;

public class RPTItemIncomeFlowItemDTO extends RPTItemItemDTO {

    private static final long serialVersionUID = 8657754243989870578L;

    public RPTItemIncomeFlowItemDTO(DynamicObject data) {
        super(data);
    }

    public void calculate(DynamicObject data, Map<Long, DynamicObject> periodMap, RPTItemFasindexParam param) {
        // 单位
        int unitdevide = param.getUnitDivide();

        // 当期基准值
        BigDecimal periodBaseAmount = AIReportHelper.getAmount(data, "cmdemo001_00008");
        this.setPeriodBaseAmount(periodBaseAmount);
        this.setPeriodAmount(AIReportHelper.getAmountByUnit(unitdevide, periodBaseAmount));

        // 基准期基准值
        BigDecimal benchmarksAmount = BigDecimal.ZERO;
        String benchmarks = param.getBenchmarks();
        // YOY adds cmdemo001_00008 from every entry in periodMap but the current period's. The
        // result therefore depends on which periods the caller put in the map; for example,
        // comparison entries of 30 and 50 give 80.
        if (RPTItemBenchmarksEnum.YOY.getValue().equals(benchmarks)) {
            // 同比 累加所有期间的同期金额
            for (Map.Entry<Long, DynamicObject> entry : periodMap.entrySet()) {
                if (entry.getKey() != param.getPeriodId()) {
                    benchmarksAmount = benchmarksAmount.add(AIReportHelper.getAmount(entry.getValue(), "cmdemo001_00008"));
                }
            }
        } else if (RPTItemBenchmarksEnum.YTD.getValue().equals(benchmarks)) {
            // 年初至今 取本年累计
            benchmarksAmount = AIReportHelper.getAmount(data, "cmdemo001_00007");
        } else if (RPTItemBenchmarksEnum.QOQ.getValue().equals(benchmarks)) {
            // 环比 取上月金额
            DynamicObject lastMonthData = periodMap.get(PeriodIdUtils.getLastMonth(param.getPeriodId()));
            benchmarksAmount = AIReportHelper.getAmount(lastMonthData, "cmdemo001_00008");
        }
        // An unrecognised mode leaves the benchmark at zero. Both the raw and unit-converted
        // values are stored, as for the current amount.
        this.setBenchmarksBaseAmount(benchmarksAmount);
        this.setBenchmarksAmount(AIReportHelper.getAmountByUnit(unitdevide, benchmarksAmount));
    }
}
