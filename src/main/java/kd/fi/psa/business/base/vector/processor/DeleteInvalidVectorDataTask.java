/*
 * Runs a one-off, fire-and-forget deletion of the given knowledge ids from a vector schema.
 */
package kd.fi.psa.business.base.vector.processor;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;

public class DeleteInvalidVectorDataTask implements Runnable{

    private static final Log log = LogFactory.getLog(DeleteInvalidVectorDataTask.class);

    private String vectorSchemaNumber;

    private List<Object> dataIds;

    public DeleteInvalidVectorDataTask(String vectorSchemaNumber, List<Object> dataIds) {
        this.vectorSchemaNumber = vectorSchemaNumber;
        this.dataIds = dataIds;
    }

    /**
     * Does nothing when the schema number or the id list is empty. Failures are only logged, so
     * the caller is never told whether the deletion failed.
     */
    @Override
    public void run() {
        if (StringUtils.isEmpty(vectorSchemaNumber) || CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        try {
            VectorSchemaHelper.batchDelKnowledge(vectorSchemaNumber, dataIds);
        } catch (Exception e) {
            log.error("deleteInvalidVectorData error", e);
        }
    }
}
