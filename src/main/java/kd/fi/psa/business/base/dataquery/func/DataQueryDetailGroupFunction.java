/*
 * Group reduce step that rebuilds the summary row of each group from that group's detail rows.
 * reduce splits the incoming rows by collectstatus into at most one summary row and any number of
 * detail rows. It then totals each ordinary measure of the analysis model across the detail rows,
 * overwrites those measures on the summary row, and emits the summary row before the details. The
 * output schema is the input schema, because only values change.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.KDBizException;
import kd.fi.psa.common.base.algo.RowProcessor;
import kd.fi.psa.common.base.enums.FAFCollectStatusEnum;
import kd.fi.psa.common.base.exception.ReportDataException;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;
import kd.fi.psa.common.base.util.NumberUtils;

public class DataQueryDetailGroupFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 4123391406871994880L;
	/**
	 * Resolves field names against the source meta; reading collectstatus and the measures, and
	 * writing the totals back, all go through it.
	 */
	private final RowProcessor sourceRowProcessor;
	private final List<String> ordMeasureNumbers;

	public DataQueryDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure analysisModelMeasure) {
		this.setSourceRowMeta(rowMeta);
		this.sourceRowProcessor = new RowProcessor(rowMeta);
		this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
	}

	@Override
	public void reduce(Iterator<Row> iter, Collector collector) {
		try {
			List<Row> summaryRows = new ArrayList<>(1);
			List<Row> detailRows = new ArrayList<>(16);
			while (iter.hasNext()) {
				Row row = iter.next();
				Long collectStatus = (Long) this.sourceRowProcessor.getValue("collectstatus", row);
				// A null collectstatus fails on longValue and surfaces as ReportDataException; a
				// second summary row in the same group is rejected.
				if (FAFCollectStatusEnum.COLLECT.getLongCode() == collectStatus.longValue()) {
					if (!summaryRows.isEmpty())
						throw new KDBizException("found more than one summary row");
					summaryRows.add(row);
				} else {
					detailRows.add(row);
				}
			}
			// Entries start as null and are folded with NumberUtils.sum; with no detail rows they
			// stay null, so the summary row's measures are set to null.
			BigDecimal[] sumMeasureValues = new BigDecimal[this.ordMeasureNumbers.size()];
			for (Row row : detailRows) {
				for (int i = 0; i < this.ordMeasureNumbers.size(); i++) {
					String ordMeasureNum = this.ordMeasureNumbers.get(i);
					BigDecimal measureValue = (BigDecimal) this.sourceRowProcessor.getValue(ordMeasureNum, row);
					sumMeasureValues[i] = NumberUtils.sum(new BigDecimal[] { sumMeasureValues[i], measureValue });
				}
			}
			// A group without a summary row skips this loop and emits only its detail rows,
			// unchanged.
			for (Row row : summaryRows) {
				Object[] rowValues = ((AbstractRow)row).values();
				for (int i = 0; i < this.ordMeasureNumbers.size(); i++) {
					String ordMeasureNum = this.ordMeasureNumbers.get(i);
					this.sourceRowProcessor.updateValue(ordMeasureNum, rowValues, sumMeasureValues[i]);
				}
				collector.collect(rowValues);
			}
			for (Row row : detailRows) {
				Object[] rowValues = ((AbstractRow)row).values();
				collector.collect(rowValues);
			}
		} catch (Exception e) {
			// Every failure, including the duplicate summary row, is rethrown wrapped in
			// ReportDataException.
			throw new ReportDataException(e);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}
}
