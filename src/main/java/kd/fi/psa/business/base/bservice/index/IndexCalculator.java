/*
 * Runs one index calculation. The constructor wraps the record in an FAFIndexDynamicObject and
 * takes the calculate service from the factory. execute turns a parameter map, with its comparison
 * type, into an FAFIndex and hands it to that service.
 */
package kd.fi.psa.business.base.bservice.index;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.FAFAlgoBaseService;
import kd.fi.psa.business.base.fas.service.FAFAlgoxBaseService;
import kd.fi.psa.business.base.fas.service.ICalculateService;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.common.data.BusinessDynamic;

public class IndexCalculator extends BusinessDynamic {

    private static final long serialVersionUID = -3957272289399086633L;

    private final FAFIndexDynamicObject indexObject;

    private final ICalculateService service;

    public IndexCalculator(DynamicObject dynamic) {
        super(dynamic);

        indexObject = FAFIndexDynamicObject.create(getDynamic());
        service = FAFIndexServiceFactory.getCalculateService();
    }

    public Object execute(IndexCalcParam param) {
        FAFIndex fasIndex = indexObject.calculateMix(param, param.getComparisonType());

        // FAFAlgoBaseService yields a DataSet and FAFAlgoxBaseService a planned DataSetX that
        // commit runs; any other service type returns null.
        if (service instanceof FAFAlgoBaseService) {
            return ((FAFAlgoBaseService) service).calculate(fasIndex);
        }
        if (service instanceof FAFAlgoxBaseService) {
            return ((FAFAlgoxBaseService) service).calculate(fasIndex);
        }

        return null;
    }

    public void commit() {
        // Acts on the same service instance, fixed in the constructor, that execute handed its
        // indexes to.
        this.service.commit(36000);
    }
}
