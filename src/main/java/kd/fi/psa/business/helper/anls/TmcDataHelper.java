/*
 * Gathers org-view, permission, currency and app-parameter lookups for analysis pages. Usable org
 * views come from a union of system views and authorization records, and the first of them becomes
 * the default view. A permission root is either the tree root of a view or the highest-level
 * permitted org inside that view's structure. Permission calls pass the view type from
 * OrgViewTypeEnum.IS_BANKROLL, and a null org list means the user holds every org. Currency and
 * parameter helpers return 0, false or null when nothing is configured.
 */
package kd.fi.psa.business.helper.anls;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcDataHelper {

    // 查询用户可用的组织视图数据集：系统视图与授权设置合并
    public static DataSet getAuthorizedBankOrgViewDataSet(Long userId) {
        // 查询系统视图DataSet
        QFilter viewFilter = new QFilter("enable", "=", "1");
        viewFilter.and("scope", "=", "A");
        viewFilter.or(new QFilter("scope", "=", "S").and("creator", "=", userId));
        DataSet sysViewSch = QueryServiceHelper.queryDataSet("TmcBusinessBaseHelperfbd_companysysviewsch",
                "fbd_companysysviewsch", "id", viewFilter.toArray(), null);
        // 查询登录用户的角色
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        QFilter authFilter = new QFilter("authtype", "=", "U");
        authFilter.and("authuser", "=", userId);
        // A view also counts when it is granted to the user directly (authtype U) or to one of the
        // user's roles (authtype R).
        authFilter.or(new QFilter("authtype", "=", "R").and("authrole", "in", roles));
        // The view id is aliased to id so both data sets have the same single column and can be
        // unioned.
        DataSet dsauth = QueryServiceHelper.queryDataSet("TmcBusinessBaseHelperfbd_companysysauth",
                "fbd_companysysauth", "companysysview.id as id", authFilter.toArray(), null);
        DataSet queryViewSch = null;
        // distinct drops a view found by both queries. When both are empty the method returns
        // null, which getDefaultOrgViewId treats as no view.
        if (!sysViewSch.isEmpty() && !dsauth.isEmpty()) {
            queryViewSch = sysViewSch.union(dsauth).distinct();
        } else if (!sysViewSch.isEmpty()) {
            queryViewSch = sysViewSch;
        } else if (!dsauth.isEmpty()) {
            queryViewSch = dsauth;
        }
        return queryViewSch;
    }

    public static List<Long> getCacheUserPermission(Long userId, String appId, String entityId, String permItem) {

        if (!ObjectUtils.isEmpty(appId)) {
            // Turns the app number given by the caller into the app's internal id before the
            // permission call.
            appId = AppMetadataCache.getAppInfo(appId).getId();
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,
                OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, entityId, permItem);
        // null signals permission on every org, not a lack of it, so callers must not treat it
        // like an empty list.
        if (result.hasAllOrgPerm()) {
            return null;
        }
        List<Long> orgIds = result.getHasPermOrgs();
        return orgIds;
    }

    // 获取组织权限根节点
    public static Long getRootPermOrgIdByOrgView(Long orgViewId) {
        // Uses the current user with a fixed app, page and permission item; an empty view id gives
        // null without any permission call.
        return EmptyUtil.isNoEmpty(orgViewId) ? TmcDataHelper.getPermRootOrgId(RequestContext.get().getCurrUserId(), "tda",
                "tda_resvisual_new", "47150e89000000ac", orgViewId) : null;
    }

    // 获取指定页面，指定用户指定组织视图下的权限根节点
    public static Long getPermRootOrgId(Long userId, String appId, String entityId,
                                         String permissionItem, Long orgViewId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId,
                OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, entityId, permissionItem);
        if (result.hasAllOrgPerm()) {
            // 有全部权限，则返回权限根为组织树的根节点
            return Long.valueOf(TmcDataHelper.getOrgRootId(orgViewId));
        } else {
            List<Long> orgIdList = result.getHasPermOrgs();
            DataSet orgDateSet = getOrgDateSet(orgViewId);
            // 范围内机构中层级最高的一个
            DataSet defaultOrg = orgDateSet.filter("orgid in orgIdList", Collections.singletonMap("orgIdList", orgIdList))
                    .orderBy(new String[] { "level" }).top(1);
            // Ordering by level ascending and taking the top row picks the org closest to the
            // root: with permitted orgs at levels 3 and 2, the level-2 org is returned. If no
            // permitted org is in this view, null is returned.
            try {
                if (defaultOrg.hasNext()) {
                    Row next = defaultOrg.next();
                    return next.getLong("orgid");
                }
            } finally {
                defaultOrg.close();
                orgDateSet.close();
            }
        }
        return null;
    }

    // 获取当前视图，组织树的根节点
    public static String getOrgRootId(Long orgViewId) {
        OrgTreeParam param=new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // The root id comes back as a string; getPermRootOrgId converts it with Long.valueOf.
        return rootNode != null ? rootNode.getId() : null;
    }


    public static DataSet getOrgDateSet(Long orgViewId) {
        // isgroupnode inverts isleaf, so a leaf row gets '0'. mixorgname falls back to the full
        // name when simplename is null, empty or only spaces.
        String selectFields = "org orgid,org,org.name orgname,org.number orgnumber,org.simplename simplename,parent pid,"
                + "parent.number pnumber,( case when isleaf='1' then '0' else '1' end ) isgroupnode,longnumber,level,"
                + "sortcode,"
                + "case when org.simplename = NULL OR org.simplename ='' OR org.simplename =' ' OR TRIM(org.simplename) = ''"
                + " OR TRIM(org.simplename) is null then org.name else org.simplename end as mixorgname";
        // Reads only structure rows of tree type 08 for the given view, sorted by sortcode.
        DataSet orgDataSet = QueryServiceHelper.queryDataSet("tree-org", "bos_org_structure", selectFields,
                new QFilter[] { new QFilter("view.treetype", "=", "08"), new QFilter("view", "=", orgViewId) },
                "sortcode");
        // Copies orgid into rowid and orgname into fullorgname, so tree consumers get those
        // columns while the originals stay.
        orgDataSet = orgDataSet.addFields(new String[] { "orgid", "orgname" },
                new String[] { "rowid", "fullorgname" });
        return orgDataSet;
    }

    // 获取组织的默认币别，没有找到返回0
    public static Long getDefaultCurrencyByOrg(Long orgId) {
        // 0 is returned when orgId is null or no base currency is found, so 0 means none rather
        // than a currency id.
        long currency = 0l;
        if (orgId != null) {
            DynamicObject standardCurrency = getBaseCurrency(orgId);
            DynamicObject baseCurrency;
            if (standardCurrency == null) {
                baseCurrency = getBaseCurrency(orgId);
            } else {
                baseCurrency = standardCurrency;
            }
            if(baseCurrency!=null) {
                currency = baseCurrency.getLong("id");
            }
        }
        return currency;
    }

    //获取组织的基础货币，本位币，没有找到返回null
    public static DynamicObject getBaseCurrency(long orgId){
        // Reads baseCurrencyID from the org's accounting info and loads that currency from the
        // cache. A null or empty info map or a missing key gives null.
        Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        if(null == baseAccountingInfo || baseAccountingInfo.size() == 0){
            return null;
        }
        Long baseCurrencyId = baseAccountingInfo.get("baseCurrencyID");
        if(null == baseCurrencyId){
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency");
    }

    // 查询视图默认值
    public static long getDefaultOrgViewId(long userId, boolean isEnableDefaultOrgView) {
        // 0 is returned when the user has no usable view at all.
        long orgViewId = 0l;
        DataSet orgViewDataSet = getAuthorizedBankOrgViewDataSet(userId);
        if (orgViewDataSet == null)
            return orgViewId;

        DataSet sourceDataSet = orgViewDataSet;
        try {
            if (!isEnableDefaultOrgView) {
                // When the default view is not enabled, view id 8 is dropped before the first
                // remaining row is taken.
                orgViewDataSet = orgViewDataSet.filter("id != 8");
            }
            // Only the first row is read; if no row is left after the filter, the result stays 0.
            if (orgViewDataSet.hasNext()) {
                Row row = orgViewDataSet.next();
                orgViewId = row.getLong("id");
            }
        } finally {
            orgViewDataSet.close();
            if (sourceDataSet != orgViewDataSet) {
                sourceDataSet.close();
            }
        }
        return orgViewId;
    }

    /**
     * 根据应用编码和组织获取布尔型应用参数
     */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        Object value = TmcDataHelper.getAppParameter(appId, orgId, key);
        if (value == null) {
            return false;
        }
        // A missing parameter reads as false; any other value must be a Boolean or the cast throws
        // ClassCastException.
        return (Boolean) value;
    }

    /**
     * 读取应用参数
     */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        AppParam param = new AppParam();
        param.setAppId(appId);
        param.setOrgId(orgId);
        // Parameters are read from the cache for view type 08, keyed by app, org and key.
        param.setViewType("08");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, key);

        return value;
    }
}
