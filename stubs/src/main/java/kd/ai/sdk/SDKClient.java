// Stand-in for the AI agent SDK: the client that hands out the agent service.
package kd.ai.sdk;

import kd.ai.sdk.service.AgentService;

public class SDKClient {
    private final AgentService agentService = new AgentService();

    public static SDKClient create() {
        return new SDKClient();
    }

    public AgentService getAgentService() {
        return agentService;
    }
}
