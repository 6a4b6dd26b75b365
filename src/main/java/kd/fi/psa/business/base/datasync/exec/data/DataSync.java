/*
 * A configuration record (a dimension or a measure) that a sync schema maps source data onto;
 * its number is the model's field.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSync implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject dynamic;

    public DataSync(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public String getNumber() {
        return dynamic.getString("number");
    }
}
