/*
 * Resolves a field key on an entity, optionally followed by a dot-separated chain of reference
 * fields through base-data entities, into an EntityProppertyPath plus the final leaf property. The
 * constructor starts a recursion in nextPath. Each step looks up one property and extends the path
 * with a "." separator. When the chain is used up, the step records the leaf property. getName and
 * getDisplayName delegate to the built path.
 */
package kd.fi.psa.business.base.designer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.datasync.exec.data.EntityProppertyPath;

public class EntityProppertyFullPath {
    private final EntityProppertyPath proppertyPath;
    /**
     * Set only by the last recursion step, so it holds the leaf of the chain, not the first key.
     */
    private IDataEntityProperty property;

    /**
     *
     * @param mainEntityType 实体
     * @param key 字段key
     * @param refPropName 字段的下一级类型（关联字段递归时使用）
     */
    public EntityProppertyFullPath(MainEntityType mainEntityType,String key,String refPropName){
        proppertyPath = this.nextPath(null,mainEntityType,key,refPropName);
    }

    private EntityProppertyPath nextPath(EntityProppertyPath path ,MainEntityType mainEntityType,String key,String refPropName){
        DynamicProperty prop = mainEntityType.getProperty(key);
        // The first step starts a new path and later steps append to the one passed in.
        EntityProppertyPath nextPath = path == null ? new EntityProppertyPath(prop) : path.nextPath(".",prop);
        if(StringUtils.isEmpty(refPropName)){
            property = prop;
            return nextPath;
        }
        if((Object) prop instanceof BasedataProp){
            String baseEntityId = ((BasedataProp) (Object) prop).getBaseEntityId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            // For key "org" and refPropName "parent.name", the steps resolve org on
            // mainEntityType, then parent on org's base-data entity, then name on parent's
            // base-data entity, where refPropName is empty and recursion stops.
            if(refPropName.contains(".")){
                return nextPath( nextPath,entityType, refPropName.substring(0,refPropName.indexOf(".")), refPropName.substring(refPropName.indexOf(".")+1));
            }
            return nextPath( nextPath,entityType, refPropName,"");
        }
        // Reached whenever a property in the middle of the chain is not base data, since only base
        // data gives an entity to continue into.
        throw new KDBizException(String.format("%s's property %s not is BasedataProp.",mainEntityType.getName(),key));
    }

    public String getName() {
        return proppertyPath.getName();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(proppertyPath.getDisplayName());
    }

    public IDataEntityProperty getProperty(){
        return property;
    }
}
