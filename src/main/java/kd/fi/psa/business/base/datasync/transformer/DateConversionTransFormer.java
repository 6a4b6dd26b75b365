/*
 * Turns a source row's date into the period that holds it: the target field gets the id of the
 * period whose begin and end dates enclose the date of the source field (the end date with its whole day). A row without a date,
 * or whose date lies in none of the periods, keeps the target as it is.
 */
package kd.fi.psa.business.base.datasync.transformer;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class DateConversionTransFormer implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final long DAY = 24L * 3600 * 1000;

    private final String targetField;
    private final String sourceField;
    /**
     * period id -> {begin date, end date}
     */
    private final Map<Long, Date[]> periods = new LinkedHashMap<>();

    public DateConversionTransFormer(String targetField, String sourceField) {
        this.targetField = targetField;
        this.sourceField = sourceField;
    }

    public void addPeriod(Long periodId, Date beginDate, Date endDate) {
        periods.put(periodId, new Date[]{beginDate, endDate});
    }

    public void convert(RowX result, RowMeta resultRowMeta, RowX source, RowMeta sourceRowMeta) {
        int targetIndex = resultRowMeta.getFieldIndex(targetField, false);
        int sourceIndex = sourceRowMeta.getFieldIndex(sourceField, false);
        if (targetIndex == -1 || sourceIndex == -1 || !(source.get(sourceIndex) instanceof Date)) {
            return;
        }
        Date date = (Date) source.get(sourceIndex);
        for (Map.Entry<Long, Date[]> period : periods.entrySet()) {
            // the end date holds its whole day
            if (!date.before(period.getValue()[0]) && date.getTime() < period.getValue()[1].getTime() + DAY) {
                result.set(targetIndex, period.getKey());
                return;
            }
        }
    }
}
