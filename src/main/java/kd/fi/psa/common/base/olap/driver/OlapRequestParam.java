/*
 * The parameters of a request to an OLAP server: the model (module) it addresses.
 */
package kd.fi.psa.common.base.olap.driver;

import java.io.Serializable;

public class OlapRequestParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long moduleId;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }
}
