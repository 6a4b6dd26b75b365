/*
 * A path of properties through reference fields, such as org.parent.name. Each step appends a
 * property's name and display name with a separator; a step returns a new path and leaves the
 * one it extends unchanged. A property without a caption shows its name.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityProppertyPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String displayName;

    public EntityProppertyPath(DynamicProperty property) {
        this(property.getName(), displayNameOf(property));
    }

    private EntityProppertyPath(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public EntityProppertyPath nextPath(String separator, DynamicProperty property) {
        return new EntityProppertyPath(name + separator + property.getName(),
                displayName + separator + displayNameOf(property));
    }

    private static String displayNameOf(DynamicProperty property) {
        return property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
