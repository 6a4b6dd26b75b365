// Stand-in for the AI agent SDK: runs an agent (a gai_agent record, by number) on a question. The
// agent streams its answer as chat messages: its name, then the question it was asked, in pieces; an
// agent that does not exist answers one error message.
package kd.ai.sdk.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.agent.RunAgentRequest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AgentService {
    private static final int PIECE_LENGTH = 8;

    public Stream<AgentMessage> runAgent(RunAgentRequest request) {
        DynamicObject agent = request.getAgentNumber() == null ? null : QueryServiceHelper.queryOne("gai_agent", "name",
                new QFilter[]{new QFilter("number", "=", request.getAgentNumber())});
        if (agent == null) {
            return Stream.of(AgentMessage.error("智能体不存在：" + request.getAgentNumber()));
        }
        String answer = agent.getString("name") + "：" + (request.getQuery() == null ? "" : request.getQuery());
        List<AgentMessage> messages = new ArrayList<>();
        for (int start = 0; start < answer.length(); start += PIECE_LENGTH) {
            messages.add(AgentMessage.chat(answer.substring(start, Math.min(answer.length(), start + PIECE_LENGTH))));
        }
        return messages.stream();
    }
}
