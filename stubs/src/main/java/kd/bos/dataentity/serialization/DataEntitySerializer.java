// Stand-in for the host platform: data-entity serialization. The text {"data": [v0, v1, ...]} holds
// the values of the type's properties in property order.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {
    public static Object deSerializerFromString(String text, DynamicObjectType type) {
        Map<String, Object> root = SerializationUtils.fromJsonString(text, Map.class);
        List<Object> data = (List<Object>) root.get("data");
        DynamicObject object = new DynamicObject(type);
        for (int i = 0; i < type.getProperties().size() && data != null && i < data.size(); i++) {
            IDataEntityProperty property = type.getProperties().get(i);
            object.set(property.getName(), convert(data.get(i), property.getPropertyType()));
        }
        return object;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        return type == String.class ? text : value;
    }
}
