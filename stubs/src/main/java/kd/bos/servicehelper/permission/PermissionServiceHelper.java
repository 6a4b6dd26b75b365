// Stand-in for the host platform: user permissions. Sign-in and roles are not rebuilt: every user
// has permission on every org and holds no role.
package kd.bos.servicehelper.permission;

import java.util.Collections;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static Set<String> getRolesByUser(Long userId) {
        return Collections.emptySet();
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityId, String permItem) {
        return new HasPermOrgResult(true, Collections.emptyList());
    }
}
