/*
 * Runs as a scheduled task that drops one analysis model's data table and reports the result
 * through progress and custom-data feedback. execute posts progress 0 and then calls dealMainBusi,
 * which posts progress 20, loads the psa_analysismodel record and has ModelBusinessDynamic delete
 * the table. Every outcome ends in wrapFeedBack.
 */
package kd.fi.psa.business.base.system;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;

public class AnalysisModelDroptableTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AnalysisModelDroptableTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        try {
            String desc = ResManager.loadKDString("开始删除数据表", "AnalysisModelDroptableTask_0",
                    "fi-psa-business", new Object[] {});
            this.feedbackProgress(0, desc, null);
            // dealMainBusi reports deleteTable failures itself with a 1000 ms display time. Only
            // errors raised before that call, such as a failure to load the model, reach this
            // catch, and they show for 3000 ms.
            this.dealMainBusi(params);
        } catch (Exception ex) {
            logger.error("[faf]task execute error", ex);
            this.wrapFeedBack(false, "errorNotice", String.format(
                    ResManager.loadKDString("删除数据表失败：%s，请联系管理员。", "AnalysisModelDroptableTask_1",
                            "fi-psa-business", new Object[] {}),
                    ex.getMessage()),
                3000);
        }
    }

    private void dealMainBusi(Map<String, Object> params) {
        this.feedbackProgress(20, ResManager.loadKDString("正在删除数据表", "AnalysisModelDroptableTask_2", "fi-psa-business", new Object[] {}), null);
        // The params map must carry the model id under modelId as a Long; any other boxed type
        // fails this cast.
        Long modelId = (Long)params.get("modelId");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "psa_analysismodel");
        ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(model);
        try {
            dynamic.deleteTable();
            this.wrapFeedBack(true, "successNotice",
                    ResManager.loadKDString("删除数据表成功。", "AnalysisModelDroptableTask_4", "fi-psa-business", new Object[] {}), 1000);
        } catch (Exception ex) {
            this.wrapFeedBack(false, "errorNotice", FAFUtils.getExceptionTipMessage(ex), 1000);
        }
    }

    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        // A null showTime leaves the key out of the map rather than storing null.
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        this.feedbackCustomdata(result);
    }
}
