// Stand-in for the host platform: a field of designed entity metadata; its column is its field name.
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Features;

public abstract class Field<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private String fieldName;
    private LocaleString name;
    private boolean mustInput;
    private Object defValue;
    private final Features features = new Features();

    /** The field's type as the metadata files name it ("text", "long", "decimal", ...). */
    public abstract String getFieldType();

    /** The entity a reference field points at; null for other fields. */
    public String getRefEntity() {
        return null;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public Features getFeatures() {
        return features;
    }
}
