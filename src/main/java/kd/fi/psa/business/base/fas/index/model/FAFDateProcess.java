/*
 * Whether the date-time values of an index result are cut to dates before they are grouped.
 */
package kd.fi.psa.business.base.fas.index.model;

import java.io.Serializable;

public class FAFDateProcess implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean needProcess;

    public boolean needProcess() {
        return needProcess;
    }

    public void setNeedProcess(boolean needProcess) {
        this.needProcess = needProcess;
    }
}
