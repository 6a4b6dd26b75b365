/*
 * How a left join links its sides: the left field matched to the right field, and the fields
 * (with their types) taken over from the right side into each left row.
 */
package kd.fi.psa.business.base.algox;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;

public class FAFJoinLinkInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String leftField;
    private String rightField;
    private final Map<String, DataType> linkFields = new LinkedHashMap<>();

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public Map<String, DataType> getLinkFields() {
        return linkFields;
    }

    public void addLinkField(String field, DataType dataType) {
        linkFields.put(field, dataType);
    }
}
