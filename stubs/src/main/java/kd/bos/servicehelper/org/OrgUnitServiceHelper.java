// Stand-in for the host platform: the org service, answering from bos_org and bos_org_structure
// records (one row per org and view: its parent, 0 at the root, and its level).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The view whose root is the root org. */
    public static final long ROOT_VIEW_ID = 1L;

    public static Long getRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org_structure", "org",
                new QFilter[]{new QFilter("view", "=", ROOT_VIEW_ID), new QFilter("parent", "=", 0L)});
        return root == null ? null : root.getLong("org");
    }

    /** The direct children of param's org, each with its whole subtree. */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        Map<Long, List<DynamicObject>> children = childrenOf(param.getOrgViewId());
        return nodes(param.getId(), children);
    }

    public static List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : childrenOf(param.getOrgViewId()).getOrDefault(param.getId(), Collections.emptyList())) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", row.getLong("org"));
            map.put("parentid", row.getLong("parent"));
            map.put("number", row.getString("org.number"));
            map.put("name", row.getString("org.name"));
            result.add(map);
        }
        return result;
    }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        List<DynamicObject> roots = childrenOf(param.getOrgViewId()).get(0L);
        if (roots == null || roots.isEmpty()) {
            return null;
        }
        TreeNode root = node(roots.get(0));
        root.setChildren(nodes(roots.get(0).getLong("org"), childrenOf(param.getOrgViewId())));
        return root;
    }

    /** The ids of all orgs (of every view). */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> result = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_org", null, "id", -1)) {
            result.add(((Number) pk).longValue());
        }
        return result;
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<DynamicObject>> children = childrenOf(viewId);
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (includeSelf && !result.contains(orgId)) {
                result.add(orgId);
            }
            addSubordinates(orgId, children, result);
        }
        return result;
    }

    private static void addSubordinates(Long orgId, Map<Long, List<DynamicObject>> children, List<Long> result) {
        for (DynamicObject row : children.getOrDefault(orgId, Collections.emptyList())) {
            long child = row.getLong("org");
            if (!result.contains(child)) {
                result.add(child);
                addSubordinates(child, children, result);
            }
        }
    }

    private static Map<Long, List<DynamicObject>> childrenOf(long viewId) {
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent,org.number,org.name",
                new QFilter[]{new QFilter("view", "=", viewId)}, "level,sortcode,org")) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row);
        }
        return children;
    }

    private static List<TreeNode> nodes(long parentId, Map<Long, List<DynamicObject>> children) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : children.getOrDefault(parentId, Collections.emptyList())) {
            TreeNode node = node(row);
            List<TreeNode> sub = nodes(row.getLong("org"), children);
            node.setChildren(sub.isEmpty() ? null : sub);
            nodes.add(node);
        }
        return nodes;
    }

    private static TreeNode node(DynamicObject row) {
        return new TreeNode(String.valueOf(row.getLong("parent")), String.valueOf(row.getLong("org")),
                row.getString("org.number") + " " + row.getString("org.name"));
    }
}
