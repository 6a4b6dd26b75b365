/*
 * A step of an index calculation that aggregates the rows of a model: the rows to read (for the
 * index's own value, or for a base value type by its code; null when there are none), the row
 * filter and the value formula (each null when the index has none), the optional period roll-up,
 * the columns kept before grouping and how they are aggregated into the result column.
 */
package kd.fi.psa.business.base.fas.index;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.Tuple;
import kd.fi.psa.business.base.fas.index.func.FormulaFilterFunction;
import kd.fi.psa.business.base.fas.index.func.FormulaToValueMapFunction;
import kd.fi.psa.business.base.fas.index.model.FAFDateProcess;
import kd.fi.psa.common.base.bservice.BusinessCRFormula;

public interface IAggregateProcess extends IProcess {
    OrmInput getOrmInput();

    OrmInput getOffsetOrmInput(String code);

    FormulaFilterFunction getFormaluFilterFunc(RowMeta rowMeta);

    boolean isIndexRollUp();

    Tuple<String, Integer> getAnalysisPeriodTuple();

    BusinessCRFormula getCrFormula();

    FormulaToValueMapFunction getFormulaToValueMapFunction(RowMeta rowMeta);

    String[] getcalcFieldArray();

    FAFDateProcess getDateProcess();

    String getFieldName(String prefix);

    String getAggregate();

    String getAggKey();

    String[] getAggdimension();
}
