/*
 * One mapping relationship of a sync schema: the target dimension whose value it gives, the source
 * dimensions it reads, and the target value of each combination of source values (the source
 * values joined with ",", in the order of the source dimensions).
 */
package kd.fi.psa.common.base.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingRelationShipDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String targetField;
    private final List<String> sourceFields = new ArrayList<>();
    private final Map<String, String> valueMap = new HashMap<>();

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public List<String> getSourceFields() {
        return sourceFields;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }
}
