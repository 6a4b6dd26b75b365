/*
 * Resolves the list of organisation ids used as an analysis filter under org view
 * AnlsConstants.VIEW_ID. getOrgIds chooses by range: an id of 0 gives an empty list, meaning no
 * organisation filter. "directsubordinate" and "allsubordinate" delegate to lookups whose results
 * are kept as JSON strings in the shared "psa" cache with a timeout of 3000. Any other range gives
 * only the organisation itself.
 */
package kd.fi.psa.business.helper.anls;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.psa.common.constant.AnlsConstants;

/**
 * 图表架构处理参数帮助类
 */
public class AnlsParamHelper {

    /**
     * A distributed cache shared across sessions, so a cached list is reused by all users until it
     * expires.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("psa");

    /**
     * 获取组织
     *
     * @param orgId     组织id
     * @param orgRange 组织查询范围
     * @return 组织id集合
     */
    public static List<Long> getOrgIds(long orgId, String orgRange) {
        List<Long> orgIds = new ArrayList<>(16);
        if (orgId == 0) {
            // 不指定具体组织，则不过滤组织
            return orgIds;
        }
        // This single-element list is the result for any range not matched below.
        orgIds = Collections.singletonList(orgId);
        switch (orgRange) {
            case "directsubordinate":
                orgIds = getDirectSubordinateOrgs(orgId);
                break;
            case "allsubordinate":
                orgIds = getAllSubordinateOrgs(orgIds);
                break;
            default:
                break;
        }
        return orgIds;
    }

    /**
     * 获取所有下级组织
     *
     * @param orgIdSet 组织id集合
     * @return 所有下级组织id列表
     */
    public static List<Long> getAllSubordinateOrgs(List<Long> orgIdSet) {
        // The key embeds the JSON of the id list, so the same list in the same order hits the same
        // entry.
        String key = "AllSubordinateOrgs_" + JSON.toJSONString(orgIdSet);
        String orgString = (String) cache.get(key);
        List orgIds;
        if (ObjectUtils.isEmpty(orgString)) {
            // The true flag includes the given organisations themselves in the result.
            orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(AnlsConstants.VIEW_ID, orgIdSet, true);
            // An empty result is stored as "[]", which is not empty text, so later calls read it
            // from the cache too.
            cache.put(key, SerializationUtils.toJsonString(orgIds), 3000);
        } else {
            orgIds = SerializationUtils.fromJsonStringToList(orgString, Long.class);
        }
        return orgIds;
    }

    /**
     * 获取直接下级组织
     *
     * @param orgId org_id
     * @return 直接下级组织列表
     */
    public static List<Long> getDirectSubordinateOrgs(long orgId) {
        String key = "DirectSubordinateOrgs_" + orgId;
        String orgString = (String) cache.get(key);
        List orgIds = new ArrayList();
        if (ObjectUtils.isEmpty(orgString)) {
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgViewId(AnlsConstants.VIEW_ID);
            param.setId(orgId);
            List<Map<String, Object>> subOrgMap = OrgUnitServiceHelper.getTreeChildrenMap(param);
            // With no children, the organisation itself is returned, so a direct-subordinate
            // filter never ends up empty.
            if (subOrgMap != null && subOrgMap.size() > 0) {
                orgIds = subOrgMap.stream().map(o -> o.get("id")).collect(Collectors.toList());
            } else {
                orgIds.add(orgId);
            }
            cache.put(key, SerializationUtils.toJsonString(orgIds), 3000);
        } else {
            // Cached text is always read back as Longs, whatever number type the tree map produced
            // on the first call.
            orgIds = SerializationUtils.fromJsonStringToList(orgString, Long.class);
        }
        return orgIds;
    }
}
