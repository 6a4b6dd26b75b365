/*
 * Creates the business objects of the analysis system from a record or its key: a dimension, an
 * index (a composite one for a composite record, else an elementary one), the source model an
 * elementary index reads (its analysis model) and an index's calculator.
 */
package kd.fi.psa.business.base.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.bservice.index.CIndex;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.index.IndexCalculator;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;

public class BusinessDynamicFactory {

    public static Dimension createDimension(Object pk) {
        return Dimension.create(pk);
    }

    public static Index createIndex(Object pk) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(pk, "psa_fasindex");
        if (FAFIndexCategoryEnum.COMPOSITE.eq(dynamic.getString("category"))) {
            return CIndex.create(dynamic);
        }
        return EIndex.create(dynamic);
    }

    public static IndexSourceModel createIndexSourceModelByIndex(DynamicObject index) {
        return ModelBusinessDynamic.create(index.get("model_id"));
    }

    public static IndexCalculator createIndexCalculator(Object pk) {
        return new IndexCalculator(BusinessDynamicObjectFactory.loadDynamicObject(pk, "psa_fasindex"));
    }
}
