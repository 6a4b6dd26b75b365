// Stand-in for the host platform: the type of an entity or of one of its entries, with its table and
// fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;
    private String dbRouteKey = "fi";

    public EntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The fields of this type alone (not its entries'), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if ((!(property instanceof DynamicCollectionProperty) || property instanceof kd.bos.entity.property.MulBasedataProp)
                    && !"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** The fields of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && !(property instanceof kd.bos.entity.property.MulBasedataProp)) {
                collectFields(((DynamicCollectionProperty) property).getItemType(), fields);
            } else if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
    }
}
