// Stand-in for the AI agent SDK: a request to run an agent on a question in a session.
package kd.ai.sdk.model.agent;

public class RunAgentRequest {
    private String traceId;
    private String sessionId;
    private String agentNumber;
    private String query;

    public static Builder builder() {
        return new Builder();
    }

    public String getAgentNumber() {
        return agentNumber;
    }

    public String getQuery() {
        return query;
    }

    public static class Builder {
        private final RunAgentRequest request = new RunAgentRequest();

        public Builder traceId(String traceId) {
            request.traceId = traceId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            request.sessionId = sessionId;
            return this;
        }

        public Builder agentNumber(String agentNumber) {
            request.agentNumber = agentNumber;
            return this;
        }

        public Builder query(String query) {
            request.query = query;
            return this;
        }

        public RunAgentRequest build() {
            return request;
        }
    }
}
