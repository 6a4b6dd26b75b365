/*
 * Sums the outstanding balances of non-internal loan bills per loan type for a financing-structure
 * chart. buildData groups the query rows by loantype and translates each code to its
 * DebtLoanTypeEnum name. It converts each total to the requested amount unit and appends one row
 * per type, in the column order declared by getColumnItems: type name first, then amount.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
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
import kd.fi.psa.common.enums.DebtLoanTypeEnum;

public class FinancingStructureAnlsHandler extends FinancingDiagramHandler {
	
	public FinancingStructureAnlsHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
		this.anlsCommonTypeEnum = anlsCommonTypeEnum;
	}

	@Override
	public List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<Object[]>();
		field.add(new Object[] { "A", ResManager.loadKDString("融资类型", "", "fi-psa-business", new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		field.add(new Object[] { "B", ResManager.loadKDString("融资总额", "", "fi-psa-business", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		return field;
	}

	@Override
	public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
		String tableNumber = getAnlsModelTableNumber();
		DataSet dataSet = DebtAnlsSeriviceHelper.queryLoanBillDataSetExcludeInnerUnit(paramMap, tableNumber);
		// Produces one output row per distinct loantype value, carrying the summed notrepayamount.
		DataSet groupDataSet = dataSet.groupBy(new String[]{"loantype"}).sum("notrepayamount").finish();
		try {
			while(groupDataSet.hasNext()) {
				Row row = groupDataSet.next();
				String loanType = row.getString("loantype");
				BigDecimal amount = row.getBigDecimal("notrepayamount");
				// 融资类型，融资金额
				data.add(new Object[] { DebtLoanTypeEnum.getEnum(loanType).getName(), DebtAnlsSeriviceHelper.amountUnitConversion(paramMap, amount) });
			}
        }finally {
        	// Closes both the source and the grouped data sets even if reading a row fails.
        	IOUtils.closeAllQuietly(new AutoCloseable[]{dataSet, groupDataSet});
		}
		return data;
	}
	
}
