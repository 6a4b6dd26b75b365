/*
 * The calculated measures of a summary row taken from the previous period's row of the same
 * dimensions: a measure takes its linked measure's previous value when the two periods agree on
 * the measure's period attributes; a measure that names no attributes carries over only for the
 * accounts of profit-and-loss type 0. Otherwise it is zero. A previous row with no current row is
 * complemented by a row of the current period that holds only the calculated values.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.psa.business.base.datasync.exec.data.CalcMeasure;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;

final class CalcMeasureValues {
    private CalcMeasureValues() {
    }

    /**
     * Sets the calculated measures of the row from the previous row (null when there is none);
     * tells whether any of them is not zero.
     */
    static boolean apply(RowX row, RowX previous, DataExecCalculate calculate, RowMeta rowMeta) {
        boolean any = false;
        Object account = calculate.getAccountIndex() == null || calculate.getAccountIndex() < 0 ? null : row.get(calculate.getAccountIndex());
        Long accountId = account instanceof Number ? ((Number) account).longValue() : null;
        for (CalcMeasure measure : calculate.getCalcMeasureList()) {
            boolean carry = measure.getMatch()
                    && (StringUtils.isNotBlank(measure.getDimensionattrnb()) || calculate.isPltype0(accountId));
            BigDecimal value = carry && previous != null ? SummaryValues.of(previous.get(measure.getLinkIndex())) : BigDecimal.ZERO;
            SummaryValues.set(row, rowMeta, measure.getIndex(), value);
            any |= value.signum() != 0;
        }
        return any;
    }

    /**
     * The current period's row for a previous row that has none: a new id, the current period, the
     * ordinary measures zero and the calculated ones carried; null when nothing carries.
     */
    static RowX complement(RowX previous, DataExecCalculate calculate, RowMeta rowMeta) {
        RowX row = new RowX(rowMeta.getFieldCount());
        Object[] values = previous.values();
        for (int i = 0; i < rowMeta.getFieldCount() && i < values.length; i++) {
            row.set(i, values[i]);
        }
        for (int index : calculate.getOrdinaryMeasureIndex()) {
            SummaryValues.set(row, rowMeta, index, BigDecimal.ZERO);
        }
        if (!apply(row, previous, calculate, rowMeta)) {
            return null;
        }
        SummaryValues.set(row, rowMeta, rowMeta.getFieldIndex("id"), DB.genGlobalLongId());
        SummaryValues.set(row, rowMeta, calculate.getPeriodIndex(), calculate.getPeriodId());
        return row;
    }

    static RowX first(Iterable<RowX> rows) {
        for (RowX row : rows) {
            return row;
        }
        return null;
    }
}
