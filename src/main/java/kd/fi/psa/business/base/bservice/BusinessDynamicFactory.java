/*
 * Creates the business objects of the analysis system from a record or its key: a dimension, an
 * index (composite or elementary, by its category) and the model an elementary index reads.
 */
package kd.fi.psa.business.base.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.bservice.index.CIndex;
import kd.fi.psa.business.base.bservice.index.EIndex;
import kd.fi.psa.business.base.bservice.index.Index;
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
        DynamicObject index = BusinessDynamicObjectFactory.loadDynamicObject(pk, "psa_fasindex");
        if (FAFIndexCategoryEnum.COMPOSITE.eq(index.getString("category"))) {
            return CIndex.create(index);
        }
        return EIndex.create(index);
    }

    /**
     * The analysis model that an elementary index (psa_fasindex) reads.
     */
    public static IndexSourceModel createIndexSourceModelByIndex(DynamicObject index) {
        return ModelBusinessDynamic.create(index.get("model_id"));
    }
}
