/*
 * A step of an index calculation that evaluates a formula over the results of aggregate steps.
 */
package kd.fi.psa.business.base.fas.index;

import java.util.List;

public interface IFormulaProcess extends IProcess {
    List<IAggregateProcess> getAllAggregateProcess();

    String getIndexName();
}
