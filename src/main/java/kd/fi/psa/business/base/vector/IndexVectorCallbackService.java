/*
 * The service of app fi/psa that the vector service calls back, by name, for the store of agent
 * indexes (see AgentIndexVectorProcessor.createSchema): the state of the rows it stored, and the
 * names of the rows a search found.
 */
package kd.fi.psa.business.base.vector;

import kd.fi.psa.business.base.vector.processor.AgentIndexVectorProcessor;

public class IndexVectorCallbackService {

    public void indexDataState(String data) {
        new AgentIndexVectorProcessor().dataStateCallback(data);
    }

    public String searchIndexCallbackData(String data) {
        return new AgentIndexVectorProcessor().searchCallback(data);
    }
}
