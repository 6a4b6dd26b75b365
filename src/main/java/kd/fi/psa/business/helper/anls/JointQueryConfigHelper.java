/*
 * Reads psa_jointqueryconfig records, which tie a datasource to accounts, and looks up account
 * members and templates in the model behind a datasource code. entityMap picks which entity pair
 * to query from the datasource code, so getAccounts and getTemplates only work for the two codes
 * registered in the static block. Each lookup returns null rather than an empty collection when
 * nothing matches, so callers must null-check.
 */
package kd.fi.psa.business.helper.anls;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

public class JointQueryConfigHelper {
    /**
     * Maps a datasource code to a pair whose key is the account member tree entity and whose value
     * is the template entity; the map is unmodifiable, so supporting another source means editing
     * the static block.
     */
    public static Map<String, Pair<String, String>> entityMap;

    static {
        Map<String, Pair<String, String>> map = new HashMap<>(16);
        map.put(OlapFromServiceEnum.BCM.getDatasourcecode(), new Pair<>("bcm_accountmembertree", "bcm_templateentity"));
        map.put(OlapFromServiceEnum.EPM.getDatasourcecode(), new Pair<>("epm_accountmembertree", "eb_templateentity"));
        entityMap = Collections.unmodifiableMap(map);
    }

    public static Map<Long, DynamicObject> queryAccounts(Long datasourceId) {
        // Loads full cached objects rather than projected rows and re-keys them by the referenced
        // account id; two configs for the same account would make toMap throw
        // IllegalStateException.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("psa_jointqueryconfig", new QFilter[]{new QFilter("datasource", QCP.equals, datasourceId)});
        if (map != null) {
             return map.values()
                     .stream().collect(Collectors.toMap(dy -> dy.getLong("account.id"), Function.identity()));
        }
        return null;
    }

    public static Set<Long> queryAccountIds(Long datasourceId) {
        DynamicObjectCollection query = QueryServiceHelper.query("psa_jointqueryconfig", "account", new QFilter[]{new QFilter("datasource", QCP.equals, datasourceId)});
        // Gives null, not an empty set, when no config matches; a repeated account id collapses
        // into one set entry.
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream()
                    .map(dy -> dy.getLong("account")).collect(Collectors.toSet());
        }
        return null;
    }

    public static boolean exist(Long datasourceId, Long accountId) {
        return QueryServiceHelper.exists("psa_jointqueryconfig", new QFilter[]{new QFilter("datasource", QCP.equals, datasourceId)
                .and("account", QCP.equals, accountId)});
    }

    public static Map<String, Long> getAccounts(String modelType, Long modelId, Set<String> numbers) {
        // A modelType missing from entityMap makes get return null and the getKey call throw; only
        // members whose storagetype is one of the listed codes are returned, and a repeated number
        // makes toMap throw.
        DynamicObjectCollection query = QueryServiceHelper.query(entityMap.get(modelType).getKey(), "id,number", new QFilter[]{new QFilter("model.id", QCP.equals, modelId)
                .and("number", QCP.in, numbers)
                .and("storagetype", QCP.in, new HashSet<>(Arrays.asList("1", "2", "4", "5")))});
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));
        }
        return null;
    }

    public static Map<String, Long> getTemplates(String modelType, Long modelId) {
        DynamicObjectCollection query = QueryServiceHelper.query(entityMap.get(modelType).getValue(), "id,number", new QFilter[]{new QFilter("model.id", QCP.equals, modelId)
                .and("status", QCP.equals, "1")});
        if (CollectionUtils.isNotEmpty(query)) {
            // Unlike getAccounts, a repeated template number keeps the first id found instead of
            // throwing.
            return query.stream().collect(Collectors.toMap(dy -> dy.getString("number"),
                    dy -> dy.getLong("id"), (first, second) -> first));
        }
        return null;
    }
}
