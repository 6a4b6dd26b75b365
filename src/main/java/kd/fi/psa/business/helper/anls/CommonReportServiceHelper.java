/*
 * Organisation-tree and report-config lookups for reports, all run against org view
 * AnlsConstants.VIEW_ID with hidden parents filled in. getOrgInfo flattens the tree under the root
 * into a map from org id to a pair of parent id and direct child ids, filled by the recursive
 * addTree. getDirectChild memoises its child lookup per thread. getConfigMap maps each config type
 * to its id. getParamId reads an id that may arrive wrapped in a JSON array.
 */
package kd.fi.psa.business.helper.anls;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.psa.common.constant.AnlsConstants;

/**
 * 报表公共服务帮助类
 */
public class CommonReportServiceHelper {

    private static final Log logger = LogFactory.getLog(CommonReportServiceHelper.class);

    /**
     * 查询直接下级子集
     *
     * @param orgId org_id
     * @return 直接下级组织列表
     */
    public static List<TreeNode> getDirectChild(Long orgId) {
        // The ThreadCache key includes the org id, so repeated calls in the same thread reuse the
        // first tree lookup.
        return (List<TreeNode>) ThreadCache.get("getDirectChild" + orgId, () -> {
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgViewId(AnlsConstants.VIEW_ID);
            param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
            param.setId(orgId);
            return OrgUnitServiceHelper.getTreeChildren(param);
        });
    }

    /**
     * 获取默认组织id
     *
     * @return 组织id
     */
    public static Long getDefaultOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }

    /**
     * The root's parent is AnlsConstants.DEFAULT_ID; every other entry takes its parent from the
     * tree node. Node ids are strings parsed with Long.valueOf.
     */
    public static Map<Long, Pair<Long, Set<Long>>> getOrgInfo() {
        Map<Long, Pair<Long, Set<Long>>> returnMap = new HashMap<>(16);
        // 默认获取根组织以及组织树，作为默认范围
        // 根组织
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 默认组织树
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(AnlsConstants.VIEW_ID);
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setId(rootOrgId);
        List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);
        // 构建返回结构
        // 组织id : <父组织id, <子组织id>>
        returnMap.put(rootOrgId,
                new Pair<>(AnlsConstants.DEFAULT_ID, treeChildren.stream().map(k -> Long.valueOf(k.getId())).collect(Collectors.toSet())));
        addTree(treeChildren, returnMap);
        return returnMap;
    }

    /**
     * Walks depth first. A node without children maps to an empty set, and a node reached twice
     * keeps its last entry.
     */
    private static void addTree(List<TreeNode> treeChildren, Map<Long, Pair<Long, Set<Long>>> map) {
        if (CollectionUtils.isEmpty(treeChildren)) {
            return;
        }
        for (TreeNode node : treeChildren) {
            Set<Long> children = CollectionUtils.isEmpty(node.getChildren())
                    ? Collections.emptySet()
                    : node.getChildren().stream().map(k -> Long.valueOf(k.getId())).collect(Collectors.toSet());
            map.put(Long.valueOf(node.getId()), new Pair<>(Long.valueOf(node.getParentid()), children));
            addTree(node.getChildren(), map);
        }
    }

    public static List<Long> getAllSubordinateOrgs(Long orgId) {
        // The single-argument form includes the organisation itself in the result.
        return getAllSubordinateOrgs(orgId, true);
    }

    public static List<Long> getAllSubordinateOrgs(Long orgId, boolean isIncludeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(AnlsConstants.VIEW_ID, Collections.singletonList(orgId), isIncludeSelf);
    }

    public static Map<String, Long> getConfigMap() {
        // 查询报表配置对象
        DynamicObjectCollection configs = QueryServiceHelper.query("psa_common_config"
                , "id,type,indexmodel"
                , new QFilter[]{new QFilter("id", ">=", 0L)});
        // The id >= 0 filter selects every config. With no configs an empty map is returned; when
        // two configs share a type, the first one is kept.
        if (CollectionUtils.isEmpty(configs)) {
            return Collections.emptyMap();
        }
        return configs.stream().collect(Collectors.toMap(k -> k.getString("type"), k -> k.getLong("id"), (k1, k2) -> k1));
    }

    /**
     * 解析独立分析页面传入的参数（payloadParam）
     *
     * @param key
     * @param paramMap
     * @return 参数id
     */
    public static Long getParamId(String key, Map<String, Object> paramMap) {
        Object obj = paramMap.get(key);
        // A missing or empty value yields 0.
        if (ObjectUtils.isEmpty(obj)) {
            return 0L;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            // "[5,6]" gives 5. If the text is not a JSON array, the error is logged and the text
            // is parsed as a bare id, so "7" gives 7.
            List<Long> listObj = mapper.readValue(obj.toString(), List.class);
            if (ObjectUtils.isEmpty(listObj)) {
                return 0L;
            }
            obj = listObj.get(0);
        } catch (Exception e) {
            logger.error("解析分析期间失败", e);
        }
        return Long.parseLong(obj.toString());
    }
}
