// Stand-in for the host platform: a field that references a record of a base-data entity; its column
// holds the record's id.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Long> {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private String displayProp;
    private final List<RefProp> refProps = new ArrayList<>();

    @Override
    public String getFieldType() {
        return "basedata";
    }

    @Override
    public String getRefEntity() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The referenced record's properties that are shown with the field. */
    public List<RefProp> getRefProps() {
        return refProps;
    }
}
