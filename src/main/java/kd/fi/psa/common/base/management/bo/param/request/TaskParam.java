/*
 * Base of the task service's request parameters, which are read from the request's JSON. Every
 * operation can name the request (the run of a caller) that the tasks belong to.
 */
package kd.fi.psa.common.base.management.bo.param.request;

import kd.bos.dataentity.serialization.SerializationUtils;

public abstract class TaskParam {

    private Long requestId;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    /**
     * The parameter as JSON, as it appears in logs and messages.
     */
    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
