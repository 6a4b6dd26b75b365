/*
 * Represents a single index backed by a source model built from its own "psa_fasindex" record. The
 * model is created lazily and supplies the org, period and dimension list, replacing the values
 * the base class would derive. The index is enabled only when the model could be built and reports
 * that its table exists.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.common.base.bservice.BusinessCRCondition;

public class EIndex extends Index {

    private static final long serialVersionUID = 7367936154659874367L;

    public static final String entityName = "psa_fasindex";

    private IndexSourceModel sourceModel;
    private BusinessCRCondition crCondition;

    private EIndex(DynamicObject dynamic) {
        super(dynamic);
    }

    public static EIndex create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);

        return new EIndex(dynamic);
    }

    @Override
    public boolean isEnable() {
        IndexSourceModel model = getModel();

        if (model == null) {
            return false;
        }
        return model.exsitTable();
    }

    public IndexSourceModel getModel() {
        if (sourceModel == null) {
            // A failed build is logged with the index number and returns null without caching, so
            // the next call tries again.
            try {
                sourceModel = BusinessDynamicFactory.createIndexSourceModelByIndex(getDynamic());
            } catch (Exception ex) {
                LogFactory.getLog(EIndex.class).error("psa.exception, base index'model is null." + getNumber(), ex);
                return null;
            }
        }

        return sourceModel;
    }

    @Override
    public Dimension getOrg() {
        // Org and period are cached after the first lookup, while getDimensions asks the model on
        // every call.
        if (org == null) {
            IndexSourceModel model = getModel();
            if (model != null)
                org = model.getOrgField();
        }

        return org;
    }

    @Override
    public Dimension getPeriod() {
        if (period == null) {
            IndexSourceModel model = getModel();
            if (model != null)
                period = model.getPeriodField();
        }

        return period;
    }

    @Override
    public List<Dimension> getDimensions() {
        IndexSourceModel model = getModel();
        if (model == null)
            return Collections.emptyList();
        return model.getDimensions();
    }

    public BusinessCRCondition getCRCondition() {
        // Built once from the model's entity number and the record's "dimensioncondition_tag"
        // text.
        if (crCondition == null)
            crCondition = new BusinessCRCondition(getModel().getEntitynumber(), getDynamic().getString("dimensioncondition_tag"));
        return crCondition;
    }
}
