/*
 * Produces one summary row for a financing-scale chart: the total outstanding balance of
 * non-internal loan bills, a balance-weighted average rate, and the ratio of that balance to a
 * total-liability index value. buildData pulls loan rows through DebtAnlsSeriviceHelper and folds
 * them into one aggregate row. It derives both ratios from the raw sums, and only then converts
 * the balance into the requested amount unit. getColumnItems declares the three numeric columns A,
 * B and C in the same order as the values buildData appends.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.fi.psa.business.anls.strategy.DebtAnlsSeriviceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public class FinancingScaleAnlsHandler extends FinancingDiagramHandler {

    public FinancingScaleAnlsHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    @Override
    public List<Object[]> getColumnItems() {
        // Each entry holds key, caption, Qing field type and a false flag; keys A to C match the
        // positions of the three values appended in buildData.
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(
            new Object[] { "A", ResManager.loadKDString("带息融资规模", "", "fi-psa-business", new Object[0]),
                Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
        field.add(new Object[]{"B", ResManager.loadKDString("综合融资成本率", "", "fi-psa-business", new Object[0]),
                Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{"C", ResManager.loadKDString("带息负债比例", "", "fi-psa-business", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});
        return field;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
    	String tableNumber = getAnlsModelTableNumber();
		DataSet dataSet = DebtAnlsSeriviceHelper.queryLoanBillDataSetExcludeInnerUnit(paramMap, tableNumber);
		// An empty query returns null instead of a row, and the data set must be closed here
		// because the try block below is never reached.
		if (dataSet.isEmpty()){
			IOUtils.closeAllQuietly(new AutoCloseable[]{dataSet});
			return null;
		}
        // Grouping by null folds every row into one, where latestAmount is the sum of balance
        // times rate and notrepayamount is the plain balance sum.
        DataSet billScaleDataSet = dataSet.groupBy(null).sum("notrepayamount*latestrate", "latestAmount").sum("notrepayamount").finish();
        try{
            Iterator<Row> iterator = billScaleDataSet.iterator();
            // Exactly one aggregate row exists here, because the source data set was already
            // checked to be non-empty.
            Row row = iterator.next();
			BigDecimal interestBearingFinancingAmount = row.getBigDecimal("notrepayamount");
			//综合融资成本率:有息融资成本总额/待还款余额
			BigDecimal totalFinancingInterest = BigDecimal.ZERO;
			BigDecimal notRepayAmount = row.getBigDecimal("notrepayamount");
			if(notRepayAmount != null && notRepayAmount.compareTo(BigDecimal.ZERO) > 0){
				// Weighted rate example: balances 100 at rate 5 and 300 at rate 3 give 1400 / 400
				// = 3.5000, then / 100 = 0.0350. A zero or null balance leaves the value at zero.
				totalFinancingInterest = row.getBigDecimal("latestAmount").divide(notRepayAmount, 4, RoundingMode.HALF_UP).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
			}
			//带息负债比例：带息融资总额/总负债
			BigDecimal interestBearingDebtRatio = BigDecimal.ZERO;
			// Total liability comes from the debt model index; when it is null or not positive the
			// ratio stays zero, so there is never a division by zero.
			BigDecimal indexValue = DebtAnlsSeriviceHelper.getIndexValue(paramMap, "psa_dyipre_debt_model", "PRE_FI_Totliability", "00");
			if(indexValue != null && indexValue.compareTo(BigDecimal.ZERO) > 0){
				interestBearingDebtRatio = interestBearingFinancingAmount.divide(indexValue, 4, RoundingMode.HALF_UP);
			}
			// Conversion comes after both ratios, so the ratios use the unconverted sum and only
			// the displayed amount changes unit.
			interestBearingFinancingAmount = DebtAnlsSeriviceHelper.amountUnitConversion(paramMap, interestBearingFinancingAmount);
			data.add(new Object[]{interestBearingFinancingAmount, totalFinancingInterest, interestBearingDebtRatio});
        }finally {
        	// Both the source and the grouped data sets are closed even if reading the row fails.
        	IOUtils.closeAllQuietly(new AutoCloseable[]{dataSet, billScaleDataSet});
		}
        return data;
    }
}
