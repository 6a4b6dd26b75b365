/*
 * Carries the identifiers used to ask the BCM OLAP driver for a dimension or its members.
 * DatasourceServiceHelper reads the model id and dimension number on every call, and reads the org
 * view id, dimension id and entity name only when loading members.
 */
package kd.fi.psa.business.base.datasource.dto;

import java.io.Serializable;

public class LoadMemberDTO implements Serializable {

    private static final long serialVersionUID = -5288862356317332140L;

    /**
     * DatasourceServiceHelper sends this only for member loads; loadDimension does not read it.
     */
    private Long orgViewId;

    /**
     * Passed to the request as its module id.
     */
    private Long modelId;

    private Long dimId;

    private String dimNumber;

    private String dimName;

    private String dimEntityName;

    //被选范围

    private String scope;

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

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

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimEntityName() {
        return dimEntityName;
    }

    public void setDimEntityName(String dimEntityName) {
        this.dimEntityName = dimEntityName;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
