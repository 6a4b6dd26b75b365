/*
 * The marks an analysis model carries (psa_modelmark records). addIfAbsent runs a mark's upgrade
 * on a model that lacks it and sets the mark once the upgrade succeeds.
 */
package kd.fi.psa.business.base.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ModelMarks {
    private static final String ENTITY = "psa_modelmark";

    private final Long modelId;

    public ModelMarks(Long modelId) {
        this.modelId = modelId;
    }

    public boolean exists(ModelMarkEnum mark) {
        return QueryServiceHelper.exists(ENTITY, new QFilter("model", "=", modelId).and("mark", "=", mark.name()).toArray());
    }

    public synchronized void addIfAbsent(ModelMarkEnum mark, IModelMarkUpgrade upgrade) {
        if (exists(mark) || !upgrade.upgrade(modelId)) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("model", modelId);
        record.set("mark", mark.name());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
