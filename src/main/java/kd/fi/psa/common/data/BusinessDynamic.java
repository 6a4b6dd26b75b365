/*
 * A business object over a loaded record: its key, number and name come from the record. Two
 * business objects of one class are equal when they stand for the same record.
 */
package kd.fi.psa.common.data;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDynamic implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final DynamicObject dynamic;

    public BusinessDynamic(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public String getName() {
        return dynamic.getString("name");
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(getPkValue(), ((BusinessDynamic) other).getPkValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getPkValue());
    }
}
