/*
 * A request to the consolidation OLAP server about one dimension: its number, id and entity, and
 * the org view its organization members are read in.
 */
package kd.fi.psa.common.base.olap.driver.bcm;

import kd.fi.psa.common.base.olap.driver.OlapRequestParam;

public class BcmOlapRequestParam extends OlapRequestParam {
    private static final long serialVersionUID = 1L;

    private Long orgViewId;
    private String dimNumber;
    private Long dimId;
    private String dimensionEntityName;

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimensionEntityName() {
        return dimensionEntityName;
    }

    public void setDimensionEntityName(String dimensionEntityName) {
        this.dimensionEntityName = dimensionEntityName;
    }
}
