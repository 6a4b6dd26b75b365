// Stand-in for the consolidation application's (fi/bcm) cube query service. Its cube data are the
// bcm_olapdata records: the model number, the cell's members as a JSON object of dimension number to
// member number, and the amount. queryData answers the cells
// of the model that match the request's fixed dimensions and filters: the dimension numbers in
// order, and per cell its members in that order followed by its amount.
package kd.fi.bcm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OlapDataQueryMsService {
    private final ObjectMapper mapper = new ObjectMapper();

    public Map<String, Object> queryData(String modelNum, String requestJson) {
        Map<String, Object> result = new HashMap<>();
        try {
            JsonNode request = mapper.readTree(requestJson);
            List<Map<String, String>> cells = new ArrayList<>();
            List<BigDecimal> amounts = new ArrayList<>();
            TreeSet<String> dimensions = new TreeSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bcm_olapdata", "members,money", new QFilter("modelnum", "=", modelNum).toArray())) {
                Map<String, String> members = new LinkedHashMap<>();
                mapper.readTree(row.getString("members")).fields().forEachRemaining(e -> members.put(e.getKey(), e.getValue().asText()));
                if (matches(members, request)) {
                    cells.add(members);
                    amounts.add(row.getBigDecimal("money"));
                    dimensions.addAll(members.keySet());
                }
            }
            List<List<Object>> datas = new ArrayList<>();
            for (int i = 0; i < cells.size(); i++) {
                List<Object> data = new ArrayList<>();
                for (String dimension : dimensions) {
                    data.add(cells.get(i).get(dimension));
                }
                data.add(amounts.get(i));
                datas.add(data);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("dimension", new ArrayList<>(dimensions));
            data.put("datas", datas);
            result.put("success", Boolean.TRUE);
            result.put("data", data);
        } catch (Exception e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    private static boolean matches(Map<String, String> members, JsonNode request) {
        JsonNode fixDim = request.path("fixDim");
        for (Iterator<Map.Entry<String, JsonNode>> it = fixDim.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> fix = it.next();
            if (!fix.getValue().asText().equals(members.get(fix.getKey()))) {
                return false;
            }
        }
        for (JsonNode filter : request.path("filters")) {
            boolean found = false;
            for (JsonNode value : filter.path("val")) {
                found |= value.asText().equals(members.get(filter.path("dim").asText()));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
