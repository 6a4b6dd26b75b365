/*
 * Tests the index vector store, which needs no configuration: createSchema(null) records the store
 * number and repo id in the agent parameters. Two indexes, each with one derived index, are synced
 * and their status polled until "C". The store then holds four rows. A search through
 * IndexVectorCallbackService resolves main, derived and unknown ids, and a second sync with
 * deleteVector takes one index's rows out again.
 */
package kd.fi.psa.business.base.vector;

import static kd.fi.psa.business.base.vector.AgentDimensionVectorTest.await;
import static kd.fi.psa.business.base.vector.AgentDimensionVectorTest.storeRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.vector.dto.CreateSchemaResult;
import kd.fi.psa.business.base.vector.processor.AgentIndexVectorProcessor;

/**
 * The vector store of agent indexes and their derived indexes.
 */
class AgentIndexVectorTest {

    /**
     * Saves an enabled index with a single entry row holding the derived index name; that row's id
     * is later searched as the derived index's id.
     */
    static DynamicObject index(String name, String derived) {
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("psa_agentindex");
        index.set("number", name);
        index.set("name", name);
        index.set("enable", "1");
        index.getDynamicObjectCollection("entryentity").addNew().set("deriveindexname", derived);
        SaveServiceHelper.save(new DynamicObject[]{index});
        return index;
    }

    @Test
    void indexStore() throws InterruptedException {
        AgentDimensionVectorTest.vectorParams();
        AgentIndexVectorProcessor processor = new AgentIndexVectorProcessor();
        CreateSchemaResult created = processor.createSchema(null);
        assertNotNull(created.getSchemaNumber());
        // The agent parameters hold the schema number under indexvectornumber and the repo id, as
        // a string, under indexvector.
        assertEquals(created.getSchemaNumber(), AgentIndexVectorProcessor.getAgentParam().get("indexvectornumber"));
        assertEquals(String.valueOf(created.getRepoId()), AgentIndexVectorProcessor.getAgentParam().get("indexvector"));

        DynamicObject income = index("营业收入", "营业收入同比");
        DynamicObject profit = index("净利润", "净利润环比");
        // An empty option map means a plain sync; the status of both indexes is then polled.
        assertTrue(processor.synData(new DynamicObject[]{income, profit}, Collections.emptyMap()));
        QFilter both = new QFilter("id", "in", Arrays.asList(income.getPkValue(), profit.getPkValue()));
        await(() -> QueryServiceHelper.query("psa_agentindex", "synstatus", both.toArray()).stream()
                .allMatch(dy -> "C".equals(dy.getString("synstatus"))));
        // Two indexes plus one derived index each gives four rows.
        assertEquals(4, storeRows(created.getSchemaNumber()).size());

        Object derivedId = income.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        // An id that none of the saved indexes has, so the search returns an empty name for it.
        long unknown = 42L;
        JSONObject search = new JSONObject();
        search.put("repoId", created.getRepoId());
        search.put("dataIds", Arrays.asList(income.getPkValue(), derivedId, unknown));
        JSONArray answer = JSONArray.parseArray((String) DispatchServiceHelper.invokeBizService("fi", "psa",
                "IndexVectorCallbackService", "searchIndexCallbackData", search.toJSONString()));
        Map<Long, JSONObject> byId = new HashMap<>();
        answer.forEach(o -> byId.put(((JSONObject) o).getLong("id"), (JSONObject) o));
        // The main index is tagged indexType main; the derived one carries its own name under
        // fieldKey0 and points back to its main index through mainIndexId.
        assertEquals("main", byId.get((Long) income.getPkValue()).getString("indexType"));
        assertEquals("营业收入同比", byId.get((Long) derivedId).getString("fieldKey0"));
        assertEquals(income.getPkValue(), byId.get((Long) derivedId).getLong("mainIndexId"));
        assertEquals("", byId.get(unknown).getString("fieldKey0"));

        // synchronising again with deleteVector removes the index and its derived index from the store
        Map<String, Object> delete = new HashMap<>();
        delete.put("deleteVector", true);
        // Only profit is sent with deleteVector, so its two rows go and income's two remain; the
        // count is checked right away, with no polling.
        assertTrue(processor.synData(new DynamicObject[]{profit}, delete));
        assertEquals(2, storeRows(created.getSchemaNumber()).size());
    }
}
