// Stand-in for the host platform: an entity object whose values are held by property name, as its
// type declares them. A dotted name reads through referenced objects ("org.name"), and "<ref>_id"
// reads or writes the id of a referenced object. An object read from the database keeps which of
// its properties were changed since, so that a save writes just those.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Values live in an insertion-ordered map seeded from createDefaultValue of each DynamicProperty
 * of the type. get tries a declared property first, then a raw key, then the "_id" form, then a
 * dotted path, and throws if none applies. Change tracking works only after setFromDatabase(true),
 * so sets on a new object record nothing.
 */
public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;
    private boolean fromDatabase;
    private Set<String> changed;

    public DynamicObject(DynamicObjectType type) {
        this.dynamicObjectType = type;
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof DynamicProperty) {
                    values.put(property.getName(), ((DynamicProperty) property).createDefaultValue());
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** True once the object was loaded from, or saved to, the database. */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    /** Marks the object as read from (or written to) the database, with no change since. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        this.changed = null;
    }

    /** Whether the property was set since the object was read from, or written to, the database. */
    public boolean isChanged(String name) {
        return changed != null && changed.contains(name);
    }

    private void changed(String name) {
        if (fromDatabase) {
            if (changed == null) {
                changed = new HashSet<>();
            }
            changed.add(name);
        }
    }

    @Override
    public Object getPkValue() {
        DynamicProperty key = dynamicObjectType == null ? null : dynamicObjectType.getPrimaryKey();
        return key == null ? values.get("id") : values.get(key.getName());
    }

    public boolean containsProperty(String name) {
        return property(name) != null || values.containsKey(name);
    }

    private IDataEntityProperty property(String name) {
        return dynamicObjectType == null ? null : dynamicObjectType.getProperties().get(name);
    }

    public Object get(String name) {
        IDataEntityProperty property = property(name);
        if (property != null) {
            String key = property.getName();
            Object value = values.get(key);
            // A collection property read while unset gets a new collection that is stored back, so
            // later reads return the same instance.
            if (value == null && property instanceof DynamicCollectionProperty) {
                value = ((DynamicCollectionProperty) property).createCollection(this);
                values.put(key, value);
            }
            return value;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = property(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object value = values.get(ref.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && property(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException(noSuchProperty(name));
    }

    private String noSuchProperty(String name) {
        return "实体类型" + (dynamicObjectType == null ? "" : dynamicObjectType.getName()) + "中不存在名为" + name + "的属性";
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = property(name);
        if (property != null) {
            values.put(property.getName(), value);
            changed(property.getName());
            return;
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = property(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                values.put(ref.getName(), value);
                changed(ref.getName());
                return;
            }
        }
        // A name outside the type is kept as a raw key only when the type is absent, has no
        // properties or has no name; otherwise it throws.
        if (dynamicObjectType == null || dynamicObjectType.getProperties().isEmpty()
                || dynamicObjectType.getName() == null) {
            values.put(name, value);
            return;
        }
        throw new IllegalArgumentException(noSuchProperty(name));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Entry rows read back from a serialized object belong to it again. */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(this);
            }
        }
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        // Text is parsed as a decimal and truncated, so "12.9" gives 12 and blank text gives 0,
        // while non-numeric text throws NumberFormatException.
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(dynamicObjectType == null || dynamicObjectType.getName() == null ? "" : dynamicObjectType.getName()).append('{');
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(entry.getKey()).append('=')
                    .append(value instanceof DynamicObject ? "#" + ((DynamicObject) value).getPkValue() : value);
        }
        return sb.append('}').toString();
    }
}
