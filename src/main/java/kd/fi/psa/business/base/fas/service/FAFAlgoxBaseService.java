/*
 * Runs an index calculation as an AlgoX job and writes the result to a cache. execute takes the
 * DataSetX from the subclass's calculate, drops the _link helper column, maps ids to names for
 * "qing" requests, registers a cache output and then commits the job session, which runs the work.
 * The session is created lazily and kept on the instance, so execute and the commit(int) override
 * act on the same job.
 */
package kd.fi.psa.business.base.fas.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.fas.index.IComparison;
import kd.fi.psa.business.base.fas.index.func.FAFIdToNameMapFunction;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;

public abstract class FAFAlgoxBaseService extends FAFCalcBaseService {

    private JobSession session;

    public abstract DataSetX calculate(IComparison process);

    public JobSession getSession(){
        if(session == null){
            session = AlgoX.createSession("psa.fas.calculate.index", ResManager.loadKDString("指标管理.计算任务","FAFAlgoxBaseService_0","fi-psa-business",new Object[0]));
        }
        return session;
    }

    @Override
    protected Map<String, Object> execute(FAFIndex fasIndex, int timeout) {
        try {
            DataSetX dataSetX = this.removeLinkRow(this.calculate(fasIndex));
            if (dataSetX == null) {
                return null;
            }

            if("qing".equals(fasIndex.getRequestSource())){
                // This overload has no result data to scan, so names come from whole basedata
                // tables, capped per table.
                Map<String, Map<Object, String>> namesMap = this.loadDimensionNames(fasIndex);
                dataSetX = dataSetX.map(new FAFIdToNameMapFunction(dataSetX.getRowMeta(), fasIndex.getOrgNumber(),namesMap));
            }

            CacheHint cacheHint = CacheHint.getDefault();
            cacheHint.setTimeout(timeout, TimeUnit.MINUTES);
            // The output only declares where rows go; nothing runs until the session commit below,
            // which waits up to one day, and the cache id is read only after that commit.
            DataSetCacheOutput dataSetCacheOutput = new DataSetCacheOutput(dataSetX.getRowMeta(), cacheHint);
            dataSetX.output(dataSetCacheOutput);
            getSession().commit(1, TimeUnit.DAYS);
            return this.buildResult(fasIndex, dataSetX.getRowMeta(), dataSetCacheOutput.getId());
        }catch (RunningTimeoutException rex){
            throw new KDBizException(new ErrorCode("psa.fas.algox.cal.timeout",String.format(ResManager.loadKDString("执行本次计算任务超时。","FAFAlgoxBaseService_1","fi-psa-business",new Object[0]))), new Object[0]);
        } catch (Exception ex) {
            logger.info("calculate index erro", ex);
            throw new KDBizException(new ErrorCode("psa.fas.algox.cal.algo",  ex.getCause() != null?ex.getCause().getMessage(): ex.getMessage()), new Object[0]);
        }
    }

    protected DataSetX removeLinkRow(DataSetX result) {
        if (result == null || result.getRowMeta().getField(_link, false) == null) {
            return result;
        }
        return result.removeFields(new String[]{_link});
    }

    protected DataSetX addLinkRow(DataSetX result) {
        String[] fieldNames= result.getRowMeta().getFieldNames();
        if(fieldNames.length == 1){
            // Same rule as the DataSet version, but the column is a typed integer field holding 1.
            result = result.addFields(new Field[] {new Field(_link, DataType.IntegerType)}, new Object[]{1}).select(new String[]{_link,fieldNames[0]});
        }
        return result;
    }

    @Override
    public void commit(int timeout){
        getSession().commit(timeout,TimeUnit.SECONDS);
    }

}
