/*
 * Immutable holder that pairs one agent index parameter group with the attribution parameter built
 * for it and the attribution result computed from it, so each result stays tied to the group it
 * came from. All three references are set once in the constructor and never reassigned, and any of
 * them may be null.
 */
package kd.fi.psa.business.base.fas.service.dto;

import kd.fi.psa.business.base.fas.model.AgentIndexAttributionParam;
import kd.fi.psa.business.base.fas.model.AgentIndexAttributionResult;

public class AgentIndexAttributionGroupResult {

    private final AgentIndexParamGroup paramGroup;
    private final AgentIndexAttributionParam attributionParam;
    private final AgentIndexAttributionResult attributionResult;

    public AgentIndexAttributionGroupResult(AgentIndexParamGroup paramGroup, AgentIndexAttributionParam attributionParam, AgentIndexAttributionResult attributionResult) {
        this.paramGroup = paramGroup;
        this.attributionParam = attributionParam;
        this.attributionResult = attributionResult;
    }

    public AgentIndexParamGroup getParamGroup() {
        return paramGroup;
    }

    public AgentIndexAttributionParam getAttributionParam() {
        return attributionParam;
    }

    public AgentIndexAttributionResult getAttributionResult() {
        return attributionResult;
    }
}
