/*
 * The answer of an agent-index attribution: one result map per attribution run, in run order.
 */
package kd.fi.psa.business.base.fas.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalysisAgentIndexOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> results = new ArrayList<>();

    public void addResult(Map<String, Object> result) {
        results.add(result);
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }
}
