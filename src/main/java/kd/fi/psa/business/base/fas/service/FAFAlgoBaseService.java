/*
 * Runs an index calculation on the Algo DataSet engine and caches the result. execute asks the
 * subclass's calculate for a DataSet, strips the helper _link column, maps ids to display names
 * when the request comes from "qing", then caches the rows with a timeout in minutes and returns
 * the row meta and cache id through buildResult. addLinkRow and removeLinkRow are the pair that
 * add and drop that helper column.
 */
package kd.fi.psa.business.base.fas.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.fi.psa.business.base.fas.index.IComparison;
import kd.fi.psa.business.base.fas.index.func.FAFIdToNameMapFunction;
import kd.fi.psa.business.base.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.common.base.common.FAFUtils;

public abstract class FAFAlgoBaseService extends FAFCalcBaseService {

    public abstract DataSet calculate(IComparison process);

    @Override
    protected Map<String, Object> execute(FAFIndex fasIndex, int timeout) {
        DataSet dataSet = null;
        try {
            dataSet = this.removeLinkRow(this.calculate(fasIndex));
            // A null result from calculate gives a null result map rather than an exception, so
            // callers must check for null.
            if (dataSet == null) {
                return null;
            }
            if("qing".equals(fasIndex.getRequestSource())){
                //转换为维度名称
                Map<String, Map<Object, String>> namesMap = this.loadDimensionNames(dataSet, fasIndex);
                DataSet ds = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFIdToNameMapFunction(dataSet.getRowMeta(), fasIndex.getOrgNumber(),namesMap)));
                dataSet = ds;
            }
            CacheHint cacheHint = CacheHint.getDefault();
            cacheHint.setTimeout(timeout, TimeUnit.MINUTES);
            CachedDataSet cache = dataSet.cache(cacheHint);
            return this.buildResult(fasIndex, cache.getRowMeta(), cache.getCacheId());
        } catch (Exception ex) {
            throw FAFUtils.bizExption(ex);
        } finally {
            // The working DataSet is closed on every path, including after a successful cache;
            // callers reach the data only through the returned cache id.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    protected DataSet removeLinkRow(DataSet result) {
        if (result == null || result.getRowMeta().getField(_link, false) == null) {
            return result;
        }
        return result.removeFields(new String[]{_link});
    }

    protected DataSet addLinkRow(DataSet result) {
        String[] fieldNames= result.getRowMeta().getFieldNames();
        // Only a one-column result gets the helper column: the expression "1" is added as _link
        // and placed first, so ["amount"] becomes ["_link", "amount"]; wider results pass through
        // unchanged.
        if(fieldNames.length == 1){
            result = result.addFields(new String[] {"1"}, new String[] {_link}).select(new String[]{_link,fieldNames[0]});
        }
        return result;
    }
}
