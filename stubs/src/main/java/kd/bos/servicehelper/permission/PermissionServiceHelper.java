// Stand-in for the host platform: user permissions. Sign-in and roles are not rebuilt. A user is a
// super user when its bos_user record says so. A user with no perm_orgperm record has permission on
// every org; otherwise its records (application, entity, permission item, org; org 0 = every org)
// give its permissions.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static Set<String> getRolesByUser(Long userId) {
        return Collections.emptySet();
    }

    public static boolean isSuperUser(long userId) {
        return QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", userId), new QFilter("superuser", "=", true)});
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityId, String permItem) {
        if (!QueryServiceHelper.exists("perm_orgperm", new QFilter[]{new QFilter("user", "=", userId)})) {
            return new HasPermOrgResult(true, Collections.emptyList());
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, appId, entityId, permItem)) {
            if (grant.getLong("org") == 0L) {
                return new HasPermOrgResult(true, Collections.emptyList());
            }
            orgs.add(grant.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** As the five-argument form; the orgs below a permitted org are not kept apart here. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityId, String permItem, boolean includeSub) {
        return getAllPermOrgs(userId, viewType, appId, entityId, permItem);
    }

    public static boolean checkPermission(Long userId, String viewType, String appId, String entityId, String permItem) {
        return !QueryServiceHelper.exists("perm_orgperm", new QFilter[]{new QFilter("user", "=", userId)})
                || !grants(userId, appId, entityId, permItem).isEmpty();
    }

    private static DynamicObjectCollection grants(Long userId, String appId, String entityId, String permItem) {
        return QueryServiceHelper.query("perm_orgperm", "org", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityId), new QFilter("permitem", "=", permItem)});
    }
}
