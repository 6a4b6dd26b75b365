/*
 * The attribution detail of one value of one dimension: the dimension (id and number), the value
 * and its display name, with the influence and index difference the value accounts for.
 */
package kd.fi.psa.business.base.fas.model;

import kd.fi.psa.business.helper.algorithm.attribution.DetailResult;

public class DimensionDetailResult extends DetailResult {
    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String dimNumber;
    private Object dimValue;
    private String dimValueName;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }
}
