// Stand-in for the vector service (ai/gai): keeps the rows of a store and, after storing them, reports their
// state on a background thread to the store's data-state callback service.
package kd.ai.gai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GaiSKDataService {
    /** The rows are vectorised after the call returns; their state is reported after this pause. */
    private static final long REPORT_DELAY_MILLIS = 300L;
    private static final ScheduledExecutorService REPORTER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gai-data-state");
        thread.setDaemon(true);
        return thread;
    });

    /** Stores {data:[[values...]], fieldKeys:[...,"id"], schemaNumber} rows by their id. */
    public String batchAddKnowledge(String params) {
        GaiSKService.createTables();
        JSONObject json = JSONObject.parseObject(params);
        Object[] schema = schema(json.getString("schemaNumber"));
        List<String> keys = json.getJSONArray("fieldKeys").toJavaList(String.class);
        List<String> storeKeys = new ArrayList<>(Arrays.asList(((String) schema[1]).split(",")));
        storeKeys.add("id");
        if (!storeKeys.containsAll(keys) || !keys.contains("id")) {
            throw new KDBizException("字段与向量库不符：" + keys);
        }
        List<Object> stored = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        JSONArray data = json.getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            JSONArray row = data.getJSONArray(i);
            Object id = row.size() > keys.indexOf("id") ? row.get(keys.indexOf("id")) : null;
            if (id == null) {
                continue;
            }
            if (row.size() != keys.size()) {
                failed.add(id);
                continue;
            }
            Map<String, Object> content = new HashMap<>();
            for (int k = 0; k < keys.size(); k++) {
                content.put(keys.get(k), row.get(k));
            }
            Database.update("merge into t_gai_knowledge (fschemanumber, fdataid, fcontent) key (fschemanumber, fdataid) values (?, ?, ?)",
                    json.getString("schemaNumber"), id.toString(), JSONObject.toJSONString(content));
            stored.add(id);
        }
        report(schema, "success", stored);
        report(schema, "fail", failed);
        return String.valueOf(stored.size());
    }

    /** Deletes {knoDataIds, schemaNumber} and answers how many rows went. */
    public String batchDeleteKnowledge(String params) {
        GaiSKService.createTables();
        JSONObject json = JSONObject.parseObject(params);
        String schemaNumber = json.getString("schemaNumber");
        schema(schemaNumber);
        int count = 0;
        for (Object id : json.getJSONArray("knoDataIds")) {
            count += Database.update("delete from t_gai_knowledge where fschemanumber = ? and fdataid = ?", schemaNumber, String.valueOf(id));
        }
        return String.valueOf(count);
    }

    private static Object[] schema(String schemaNumber) {
        List<Object[]> rows = Database.query("select frepoid, ffieldkeys, fcallback from t_gai_schema where fnumber = ?", schemaNumber).rows;
        if (rows.isEmpty()) {
            throw new KDBizException("向量库不存在：" + schemaNumber);
        }
        return rows.get(0);
    }

    private static void report(Object[] schema, String status, List<Object> ids) {
        JSONObject callBack = schema[2] == null ? null : JSONObject.parseObject((String) schema[2]).getJSONObject("dataStateCallback");
        if (ids.isEmpty() || callBack == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        payload.put("repoId", schema[0]);
        payload.put("status", status);
        payload.put("knoDataIds", ids);
        REPORTER.schedule(() -> {
            try {
                DispatchServiceHelper.invokeBizService(callBack.getString("cloudId"), callBack.getString("appId"),
                        callBack.getString("serviceName"), callBack.getString("methodName"), payload.toJSONString());
            } catch (RuntimeException e) {
                System.err.println("gai data-state callback failed: " + e);
            }
        }, REPORT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }
}
