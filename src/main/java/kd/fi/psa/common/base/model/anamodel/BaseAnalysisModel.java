/*
 * Reads analysis models (psa_analysismodel records).
 */
package kd.fi.psa.common.base.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseAnalysisModel {

    public static final String ENTITY = "psa_analysismodel";

    private BaseAnalysisModel() {
    }

    /** The model with the given id, with its dimension and measure entries; an unknown id fails. */
    public static DynamicObject queryAssertExist(Long modelId) {
        DynamicObject model = modelId == null ? null : BusinessDataServiceHelper.loadSingle(modelId, ENTITY);
        if (model == null) {
            throw new KDBizException(String.format("分析模型（ID：%s）不存在。", modelId));
        }
        return model;
    }
}
