/*
 * Tests the dimension vector flow end to end. Parameters are seeded, a store is created for a
 * configuration and filled through VectorSchemaHelper, and the sync log and configuration status
 * are polled until they reach "C". Searches are then answered by dispatching searchCallbackData on
 * DimensionVectorCallbackService with a repo id and data ids, and the returned JSON array is
 * indexed by id. The static helpers vectorParams, await and storeRows are also used by
 * AgentIndexVectorTest.
 */
package kd.fi.psa.business.base.vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.psa.business.base.fas.IndexSeed;
import kd.fi.psa.business.base.vector.dto.CreateSchemaResult;
import kd.fi.psa.business.base.vector.processor.AgentDimensionVectorProcessor;

/**
 * A vector store of organizations, loaded in batches, its state reported back through the
 * callback service, and a search answered.
 */
class AgentDimensionVectorTest {

    /** The vector model (parameter of the root organization) and a batch of two rows (custom parameter). */
    static void vectorParams() {
        // Creates a root organization and its structure row only when none exists, because the app
        // parameter below is keyed on the root org id; repeated calls from several tests reuse the
        // first root.
        if (OrgUnitServiceHelper.getRootOrgId() == null) {
            DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bos_org");
            root.set("name", "集团");
            SaveServiceHelper.save(new DynamicObject[]{root});
            DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            structure.set("view", 1L);
            structure.set("org", root.getPkValue());
            structure.set("parent", 0L);
            SaveServiceHelper.save(new DynamicObject[]{structure});
        }
        String appId = AppMetadataCache.getAppInfo("psa").getId();
        // The root org id is fetched again here, so this also works right after the root was
        // created above.
        SystemParamServiceHelper.saveAppParameter(new AppParam(appId, "15", OrgUnitServiceHelper.getRootOrgId(), 0L),
                Collections.singletonMap("vectormodel", "text-embedding"));
        // A custom parameter row sets vectorbatchlimit to 2, so the three organizations loaded
        // below are more than one batch.
        DynamicObject limit = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
        limit.set("app", appId);
        limit.set("key", "vectorbatchlimit");
        limit.set("value", "2");
        SaveServiceHelper.save(new DynamicObject[]{limit});
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds in all, then asserts once more, so a
        // condition that never turns true fails the test instead of returning quietly.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<Object[]> storeRows(String schemaNumber) {
        // Reads the knowledge rows straight from the store table, ordered by fdataid so that the
        // row order is stable.
        return Database.query("select fdataid, fcontent from t_gai_knowledge where fschemanumber = ? order by fdataid", schemaNumber).rows;
    }

    /**
     * Each org gets a structure row pointing at the given view, is marked a business org and gets
     * a modify time; enable "0" is used for the disabled org that the counts below leave out.
     */
    static DynamicObject org(DynamicObject view, String name, String simplename, String enable) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", name);
        org.set("name", name);
        org.set("simplename", simplename);
        org.set("enable", enable);
        org.set("isbizorg", true);
        org.set("modifytime", new Date());
        org.getDynamicObjectCollection("structure").addNew().set("view", view);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    @Test
    void organizationStore() throws InterruptedException {
        vectorParams();
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        view.set("number", "15");
        SaveServiceHelper.save(new DynamicObject[]{view});
        // Three enabled orgs, one of them with an empty simple name, and one disabled org; the
        // checks expect only the three enabled ones in the store.
        Object north = org(view, "华北公司", "华北", "1").getPkValue();
        Object south = org(view, "华南公司", "", "1").getPkValue();
        Object east = org(view, "华东公司", "华东", "1").getPkValue();
        org(view, "停用公司", "", "0");
        // Configuration for organization basedata; fieldnumber names the entity whose records are
        // loaded.
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("psa_dim_vector_config");
        cfg.set("fieldproperty", "业务单元");
        cfg.set("fieldtype", "Basedata");
        cfg.set("fieldnumber", "bos_org");
        SaveServiceHelper.save(new DynamicObject[]{cfg});

        CreateSchemaResult created = new AgentDimensionVectorProcessor().createSchema(cfg);
        assertNotNull(created.getSchemaNumber());
        // Reloaded so the assertions see what createSchema saved: the repo id, the schema number
        // and status A.
        cfg = BusinessDataServiceHelper.loadSingle(cfg.getPkValue(), "psa_dim_vector_config");
        assertEquals(created.getRepoId(), cfg.getLong("vectorid"));
        assertEquals(created.getSchemaNumber(), cfg.getString("schemanumber"));
        assertEquals("A", cfg.getString("vectorstatus"));

        // a store that the vector service refuses fails the sync
        DynamicObject missing = BusinessDataServiceHelper.loadSingle(cfg.getPkValue(), "psa_dim_vector_config");
        // A copy pointing at a schema number the service does not know; the helper answers the
        // string "false" instead of throwing.
        missing.set("schemanumber", "no-such-store");
        assertEquals("false", VectorSchemaHelper.execBatchAddKnowledge(missing, "sync-0"));

        // the caller saves the configuration with its new relevance and sync time
        assertEquals("true", VectorSchemaHelper.execBatchAddKnowledge(cfg, "sync-1"));
        cfg.set("syntime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        QFilter byRelevance = new QFilter("relevance", "=", "sync-1");
        // The log row is found by the relevance passed to execBatchAddKnowledge; it is polled
        // because the status is filled in later by the callback.
        await(() -> "C".equals(QueryServiceHelper.queryOne("psa_dim_vector_synlog", "synstatus", byRelevance.toArray()).getString("synstatus")));
        DynamicObject log = QueryServiceHelper.queryOne("psa_dim_vector_synlog", "synnum,callbacknum,billsuccess_tag", byRelevance.toArray());
        // Three sent and three called back: the disabled org is not counted.
        assertEquals(3, log.getInt("synnum"));
        assertEquals(3, log.getInt("callbacknum"));
        // billsuccess_tag holds comma-separated ids, compared as sets so that their order does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(north.toString(), south.toString(), east.toString())),
                new HashSet<>(Arrays.asList(log.getString("billsuccess_tag").split(","))));
        assertEquals("C", QueryServiceHelper.queryOne("psa_dim_vector_config", "synstatus",
                new QFilter("id", "=", cfg.getPkValue()).toArray()).getString("synstatus"));
        List<Object[]> rows = storeRows(created.getSchemaNumber());
        assertEquals(3, rows.size());
        // The first row by fdataid is expected to hold the north org's simple name under fieldKey1
        // of its content JSON.
        assertEquals("华北", JSONObject.parseObject((String) rows.get(0)[1]).getString("fieldKey1"));

        // the vector service's search callback: names for known members, unknown ones deleted from the store
        DeleteServiceHelper.delete("bos_org", new QFilter("id", "=", east).toArray());
        JSONObject search = new JSONObject();
        search.put("repoId", created.getRepoId());
        // The payload carries the repo id from createSchema and the ids to resolve, including the
        // org just deleted.
        search.put("dataIds", Arrays.asList(north, east));
        JSONArray answer = JSONArray.parseArray((String) DispatchServiceHelper.invokeBizService("fi", "psa",
                "DimensionVectorCallbackService", "searchCallbackData", search.toJSONString()));
        Map<Long, JSONObject> byId = new HashMap<>();
        answer.forEach(o -> byId.put(((JSONObject) o).getLong("id"), (JSONObject) o));
        assertEquals("华北公司", byId.get((Long) north).getString("fieldKey0"));
        assertEquals("org", byId.get((Long) north).getString("orgtype"));
        // An id that no longer exists comes back with an empty fieldKey0 instead of being left out
        // of the answer.
        assertEquals("", byId.get((Long) east).getString("fieldKey0"));
        // Removing the unknown id from the store is not immediate, so the test polls until only
        // two rows remain.
        await(() -> storeRows(created.getSchemaNumber()).size() == 2);
    }

    /** A store of one configuration, filled through the callbacks; the names its search gives by id. */
    private static Map<Long, String> fillAndSearch(String fieldtype, String fieldnumber, Object... dataIds) throws InterruptedException {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("psa_dim_vector_config");
        cfg.set("fieldproperty", fieldnumber);
        cfg.set("fieldtype", fieldtype);
        cfg.set("fieldnumber", fieldnumber);
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        // Same order as organizationStore: create the store, reload the configuration to get its
        // saved schema number, load it, then save the configuration.
        CreateSchemaResult created = new AgentDimensionVectorProcessor().createSchema(cfg);
        cfg = BusinessDataServiceHelper.loadSingle(cfg.getPkValue(), "psa_dim_vector_config");
        // The relevance is "sync-" plus the field number, so each store polls its own log row.
        assertEquals("true", VectorSchemaHelper.execBatchAddKnowledge(cfg, "sync-" + fieldnumber));
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        QFilter byRelevance = new QFilter("relevance", "=", "sync-" + fieldnumber);
        await(() -> "C".equals(QueryServiceHelper.queryOne("psa_dim_vector_synlog", "synstatus", byRelevance.toArray()).getString("synstatus")));
        JSONObject search = new JSONObject();
        search.put("repoId", created.getRepoId());
        search.put("dataIds", Arrays.asList(dataIds));
        Map<Long, String> names = new HashMap<>();
        // Only fieldKey0 of each answered item is kept, keyed by its id.
        JSONArray.parseArray((String) DispatchServiceHelper.invokeBizService("fi", "psa", "DimensionVectorCallbackService",
                "searchCallbackData", search.toJSONString())).forEach(o -> names.put(((JSONObject) o).getLong("id"), ((JSONObject) o).getString("fieldKey0")));
        return names;
    }

    @Test
    void customerAndAssistantDataStores() throws InterruptedException {
        vectorParams();
        // IndexSeed saves an entity from name/value pairs; both customers are enabled and have a
        // modify time.
        Object first = IndexSeed.save("bd_customer", "number", "V1C1", "name", "客户甲", "enable", "1", "modifytime", new Date()).getPkValue();
        Object second = IndexSeed.save("bd_customer", "number", "V1C2", "name", "客户乙", "enable", "1", "modifytime", new Date()).getPkValue();
        Map<Long, String> customers = fillAndSearch("Basedata", "bd_customer", first, second);
        // Both names come back under fieldKey0, matched by the ids that were searched.
        assertEquals(Arrays.asList("客户甲", "客户乙"), Arrays.asList(customers.get((Long) first), customers.get((Long) second)));

        // For assistant data the configuration's field number is the group id, and the member
        // saved under that group is the one searched.
        Object group = IndexSeed.save("bos_assistantdatagroup", "number", "V1G", "name", "等级").getPkValue();
        Object member = IndexSeed.save("bos_assistantdata_detail", "number", "V1A", "name", "一级", "group", group, "enable", "1",
                "modifytime", new Date()).getPkValue();
        assertEquals("一级", fillAndSearch("Assistant", group.toString(), member).get((Long) member));
    }
}
