/*
 * Answers data-permission questions for the current user. create() returns one instance per thread
 * from ThreadCache, so the app list set by setAppId and the memoized org sets are shared by every
 * later caller on that thread. getAllPermOrg asks the permission service once per configured app
 * and merges the org ids. A null result means the user is unrestricted. getOrgQFilter turns the
 * merged set into an "in" filter, and checkPermission gives a yes/no answer that any one app can
 * grant.
 */
package kd.fi.psa.business.base.designer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 数据权限查询，按线程缓存实例，并按实体编码+权限项缓存有权限的组织
 */
public class DataPermissionQuery {
    private final String viewSchemaNumber;
    private final Set<String> appIds = new HashSet<>();

    /**
     * Keys are entityNum and permItemId joined with no separator. Only restricted sets are stored,
     * so a null (unrestricted) answer is queried again on every call.
     */
    private final Map<String,Set<Long>> cache = new HashMap<>();

    private DataPermissionQuery(){
        this.viewSchemaNumber = "15";
        this.appIds.add("psa");
    }

    public static DataPermissionQuery create(){
        return ThreadCache.get("psa.DataPermissionQuery", DataPermissionQuery::new, true);
    }

    /**
     * Replaces the app list rather than adding to it, and it changes the thread-shared instance.
     * Sets cached under the previous app list are dropped from the cache.
     */
    public DataPermissionQuery setAppId(String...appId){
        this.appIds.clear();
        this.cache.clear();
        this.appIds.addAll(Arrays.asList(appId));
        return this;
    }

    /**
     * 检查权限实体类所需要的权限org，返回null表示拥有全部组织权限
     * 注意缓存的key，是实体编码加权限码
     * @param entityNum
     * @param permItemId
     */
    public Set<Long> getAllPermOrg(String entityNum,String permItemId){
        //这里的key是实体编码+权限码
        Set<Long> longSet = cache.get(entityNum+permItemId);
        if(longSet != null){
            return longSet;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // Returns before anything is cached, so super users never populate the cache.
        if (PermissionServiceHelper.isSuperUser(currUserId)) {
            return null;
        }
        Set<Long> set = new HashSet<>();
        for (String appId : this.appIds) {
            String id = AppMetadataCache.getAppInfo(appId).getId();
            HasPermOrgResult permission = PermissionServiceHelper.getAllPermOrgs(currUserId,this.viewSchemaNumber,id,entityNum,permItemId,true);
            // One app granting all orgs wins over the others, even if apps already merged were
            // restricted.
            if(permission.hasAllOrgPerm()){
                return null;
            }
            // The result is the union across apps; for example, {1,2} from one app and {2,3} from
            // another give {1,2,3}.
            set.addAll(permission.getHasPermOrgs());
        }
        cache.put(entityNum+permItemId,set);
        return set;
    }

    public boolean checkPermission(String entityNum,String permItemId){
        long currUserId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(currUserId)) {
            return true;
        }
        for (String appId : this.appIds) {
            String id = AppMetadataCache.getAppInfo(appId).getId();
            boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId,this.viewSchemaNumber,id,entityNum,permItemId);
            // Any single app granting the item is enough; false only when every configured app
            // denies it.
            if(hasPerm){
                return true;
            }
        }
        return false;
    }

    /**
     * 使用默认权限项检查实体权限所需的org
     */
    public Set<Long> getAllPermOrg(String entityNum){
        return getAllPermOrg(entityNum,"47150e89000000ac");
    }

    public QFilter getOrgQFilter(String field,String entityNum){
        Set<Long> allPermOrg = getAllPermOrg(entityNum);
        // Null means no org restriction, so callers must skip adding a filter rather than pass
        // null on. An empty set still produces a filter.
        if(allPermOrg == null){
            return null;
        }
        return new QFilter(field,"in",allPermOrg);
    }

}
