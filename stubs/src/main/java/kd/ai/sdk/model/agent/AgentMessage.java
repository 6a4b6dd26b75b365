// Stand-in for the AI agent SDK: one streamed message of an agent run, a chat text or an error.
package kd.ai.sdk.model.agent;

public class AgentMessage {
    private final boolean error;
    private final Object data;

    private AgentMessage(boolean error, Object data) {
        this.error = error;
        this.data = data;
    }

    public static AgentMessage chat(String message) {
        return new AgentMessage(false, new ChatData(message));
    }

    public static AgentMessage error(String desc) {
        return new AgentMessage(true, new ErrorData(desc));
    }

    public boolean isError() {
        return error;
    }

    public boolean isChat() {
        return data instanceof ChatData;
    }

    public Object getData() {
        return data;
    }

    public ErrorData getErrorData() {
        return error ? (ErrorData) data : null;
    }

    public static class ChatData {
        private final String message;

        public ChatData(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ErrorData {
        private final String desc;

        public ErrorData(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
