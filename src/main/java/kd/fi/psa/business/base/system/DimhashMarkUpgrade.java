/*
 * Resets the fdimhash column of an analysis model's detail and summary tables to a single space,
 * as an IModelMarkUpgrade step. upgrade returns false for a null or 0 id, a model that cannot be
 * loaded, or a non-DEFAULT database type. It returns true without changes when there is no detail
 * table or no dimhash field. Otherwise it holds a model lock while updateAllDimHashEmpty rewrites
 * the detail table and then the summary table, in batches through doBatchUpdate.
 */
package kd.fi.psa.business.base.system;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.LockException;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.util.AnalysisModelHashUtil;

/**
 * dimhash标记字段升级，将已存在字段的值改为空格
 */
public class DimhashMarkUpgrade implements IModelMarkUpgrade{
    private static final Log logger = LogFactory.getLog(DimhashMarkUpgrade.class);

    @Override
    public boolean upgrade(Long modelId) {
        logger.info("upgrade model dimhash begin, model id is {}", modelId);
        if(modelId == null || modelId == 0){
            return false;
        }
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId,"psa_analysismodel");
        if(analysisModel == null){
            return false;
        }
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        if(DataBaseType.DEFAULT != modelBusinessDynamic.getDataBaseType()){
            return false;
        }
        if(!modelBusinessDynamic.exsitTable_d()){
            logger.info("model does not create detail table");
            return true;
        }
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        if(!AnalysisModelHashUtil.isModelContainsDimHash(detailEntityNumber)){
            logger.info("model does not has dimhash field");
            return true;
        }
        // The finally block releases the lock on every exit path, and a LockException is rethrown
        // as a KDBizException so callers see a business error.
        ModelDLock modelDLock = ModelDLock.create(modelBusinessDynamic.getDynamic(), ModelLockType.LOCK_UPDATE_MODEL_HASHDIM);
        try{
            modelDLock.lock();
            updateAllDimHashEmpty(detailEntityNumber);
            String summaryEntityNumber = modelBusinessDynamic.getTableNumber();
            updateAllDimHashEmpty(summaryEntityNumber);
            logger.info("upgrade model dimhash success");
            return true;
        }catch (LockException ex){
            throw new KDBizException(ex.getMessage());
        }finally {
            modelDLock.unlock();
        }
    }

    private void updateAllDimHashEmpty(String entityNumber){
        DBRoute dbRoute = DBRoute.of("fi");
        String tableNumber = "t_" + entityNumber;
        // Rows that already hold a single space are skipped, so a rerun only touches rows that
        // still carry a value.
        String selectDimHashNotEmptySql =  String.format("select fid from %s where fdimhash!=' '",
                tableNumber);

        String updateDimHashEmptySql = "update "+ tableNumber +" set fdimhash=' ' where fid in (%s)";
        int totalCount = 0;
        List<String> idList = new ArrayList<>(5000);
        try(DataSet dataSet = DB.queryDataSet("queryDimHashNotEmpty", dbRoute ,selectDimHashNotEmptySql)){
            for(Row row: dataSet){
                idList.add(String.valueOf(row.getLong(0)));
                totalCount++;
                // Flushes every 5000 ids while the result set is still open. doBatchUpdate clears
                // the list, so this check fires again at the next 5000. For 12001 rows this gives
                // two updates of 5000 here and one of 2001 after the loop.
                if(idList.size() == 5000){
                    doBatchUpdate(dbRoute, updateDimHashEmptySql, idList);
                }
            }
        }
        doBatchUpdate(dbRoute, updateDimHashEmptySql, idList);
        logger.info("update {} dimhash empty success, total count is {}", entityNumber, totalCount);
    }

    private void doBatchUpdate(DBRoute dbRoute, String updateDimHashEmptySql, List<String> idList) {
        if(idList.isEmpty()){
            return;
        }
        // The ids are joined and the list is cleared before the update, so the caller's list is
        // ready for the next batch. Reassigning the template changes only this local copy, which
        // leaves the %s placeholder intact for later calls.
        String idStr = String.join(",", idList);
        idList.clear();
        updateDimHashEmptySql = String.format(updateDimHashEmptySql, idStr);
        DB.update(dbRoute, updateDimHashEmptySql);
    }
}
