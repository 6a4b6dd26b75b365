/*
 * Small helpers shared across the analysis application.
 */
package kd.fi.psa.common.base.common;

import java.util.AbstractMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class FAFUtils {

    /**
     * Unchecked cast to whatever type the call site expects; a wrong guess fails where the value is
     * used, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * The path of a property from its entity (key: "name" on the header, "entry.name" in an entry)
     * and the name of the entity or entry that holds it (value).
     */
    public static AbstractMap.SimpleEntry<String, String> getPathPropertyName(IDataEntityProperty property) {
        DynamicObjectType parent = property.getParent();
        if (parent == null || parent instanceof MainEntityType) {
            return new AbstractMap.SimpleEntry<>(property.getName(), parent == null ? null : parent.getName());
        }
        return new AbstractMap.SimpleEntry<>(parent.getName() + "." + property.getName(), parent.getName());
    }
}
