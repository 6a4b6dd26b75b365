/*
 * The service of app fi/psa that the vector service calls back, by name, for a store of dimension
 * members (see AgentDimensionVectorProcessor.createSchema): the state of the rows it stored, and the
 * names of the rows a search found.
 */
package kd.fi.psa.business.base.vector;

import kd.fi.psa.business.base.vector.processor.AgentDimensionVectorProcessor;

public class DimensionVectorCallbackService {

    public void dataState(String data) {
        new AgentDimensionVectorProcessor().dataStateCallback(data);
    }

    public String searchCallbackData(String data) {
        return new AgentDimensionVectorProcessor().searchCallback(data);
    }
}
