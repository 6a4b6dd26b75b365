/*
 * Checks permissions for model import, export and delete operations. Every check runs against the
 * psa_anasystemsetting entity in the app of the shown form, falling back to "psa" when the form
 * has no app id. checkPerm maps an operation key to a permission item through permMap and sends it
 * to checkPermission. getImportDataToModelAllPermOrgs returns the permitted org ids, or null when
 * unrestricted. Nothing is cached here, and the app key comes from getAppId rather than getId.
 */
package kd.fi.psa.business.base.designer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SupplementaryPermissionServiceHelper {

    private static final String PERM_ITEM_ID_MODEL_TABLE_QUERY = "3KAS06ROI392";

    // 操作key到权限项的映射
    private static final Map<String, String> permMap = new HashMap<>();
    static {
        // Both import keys share one item, and all export keys share the model-table query item.
        permMap.put("importdata", "5F9KU1ZJOG3=");
        permMap.put("importdetails", "5F9KU1ZJOG3=");
        permMap.put("exportlist", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("exportdetails", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("exportlist_expt", PERM_ITEM_ID_MODEL_TABLE_QUERY);
        permMap.put("delete", "3KAS2BWOHZ7/");
    }

    public static Set<Long> getImportDataToModelAllPermOrgs(IFormView view) {
        return getImportDataToModelAllPermOrgs(view, PERM_ITEM_ID_MODEL_TABLE_QUERY);
    }

    public static Set<Long> getImportDataToModelAllPermOrgs(IFormView view, String permItemId) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId)) {
            appId = "psa";
        }
        // Super users get null, meaning all orgs, without calling the permission service.
        if (PermissionServiceHelper.isSuperUser(currUserId)) {
            return null;
        }
        String viewSchemaNumber = "15";
        String appPk = AppMetadataCache.getAppInfo(appId).getAppId();
        String fromEnitityNumber = "psa_anasystemsetting";
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(currUserId, viewSchemaNumber, appPk, fromEnitityNumber, permItemId);
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        // Copied into a new HashSet, so callers get their own set to change.
        return new HashSet<>(permOrgs.getHasPermOrgs());
    }

    /**
     * There is no super-user shortcut here; the decision is left to the permission service.
     */
    public static boolean checkPermission(IFormView view, String permItemId) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId)) {
            appId = "psa";
        }
        String viewSchemaNumber = "15";
        String appPk = AppMetadataCache.getAppInfo(appId).getAppId();
        String fromEnitityNumber = "psa_anasystemsetting";
        return PermissionServiceHelper.checkPermission(currUserId, viewSchemaNumber, appPk, fromEnitityNumber, permItemId);
    }

    public static boolean checkPerm(IFormView view, String operateKey) {
        String permPk = permMap.get(operateKey);
        // Operation keys absent from permMap, such as any key not listed above, are allowed
        // without a check.
        if (permPk == null) return true;
        return checkPermission(view, permPk);
    }
}
