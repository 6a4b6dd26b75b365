/*
 * Plain bean describing one dimension selection: a dimension number, a compare string and a list
 * of values of any type, stored by reference with no validation or defaults.
 */
package kd.fi.psa.business.base.fas.service.dto;

import java.util.List;

public class DimensionGroup {

    private String dimNumber;
    private String compare;
    private List<Object> dimValues;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public List<Object> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<Object> dimValues) {
        this.dimValues = dimValues;
    }
}
