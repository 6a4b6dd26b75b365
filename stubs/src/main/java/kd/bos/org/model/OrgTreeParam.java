// Stand-in for the host platform: the parameters of an org tree query (view, start org, build type).
package kd.bos.org.model;

import java.io.Serializable;

public class OrgTreeParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private long orgViewId;
    private long id;
    private OrgTreeBuildType treeBuildType;

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
